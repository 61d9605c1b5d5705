package barcelona.blackout.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Tap target for local notifications. It stores the tapped id in a static field, then opens the
 * messaging Unity activity by class name.
 */
public class LocalNotificationLauncher extends Activity {

    public static int notificationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        notificationId = this.getIntent().getIntExtra("id", 0);

        // Start the activity that we have to initialize, that is the Firebase one
        Intent new_intent = new Intent();
        new_intent.setClassName(getApplicationContext(), "com.google.firebase.MessagingUnityPlayerActivity");
        startActivity(new_intent);
    }
}
