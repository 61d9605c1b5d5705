/*
 * Runs the calls the Unity scripts make on the plug-in, in the order a game session would:
 * start-up with registration, an analytics event, an ad click, a local notification fired and
 * tapped, and a push message. It asserts nothing; each step prints what it did and what came back,
 * while the log stream interleaves the Unity, analytics and server lines. A local TrackServer
 * answers the HTTPS requests and is stopped in the finally block whatever happens.
 */
package barcelona.blackout.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import barcelona.blackout.track.TrackServer;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The start: plays the Unity game's part, as its C# scripts call the plug-in, with Robolectric as the Android host.
// mvn -q test -Dtest=UnityGameExample
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample
{
    private Launcher launcher;

    @Test
    public void play() throws Exception
    {
        // Sends Robolectric's Log output to stdout, so messages under the Unity, FirebaseAnalytics
        // and AppEventsLogger tags show up between the printed steps.
        ShadowLog.stream = System.out;
        TrackServer server = TrackServer.start();
        try
        {
            launcher = Robolectric.buildActivity(Launcher.class).setup().get();
            NotificationManager notifications = (NotificationManager) launcher.getSystemService(Context.NOTIFICATION_SERVICE);

            System.out.println("1. new BlackoutManager(launcher, \"Blackout\", \"bo1\")");
            BlackoutManager manager = new BlackoutManager(launcher, "Blackout", "bo1");
            // Start-up is done once the Unity callback is logged and the Firebase token is known.
            waitFor(() -> !ShadowLog.getLogsForTag("Unity").isEmpty() && !BlackoutManager.getFCMToken().isEmpty());
            System.out.println("   getToken(): " + BlackoutManager.getToken() + ", getFCMToken(): " + BlackoutManager.getFCMToken());

            System.out.println("2. BlackoutManager.logEvent(\"level_complete\")");
            BlackoutManager.logEvent("level_complete");

            System.out.println("3. SendAdClick(\"rewarded\", \"shop\")");
            manager.SendAdClick("rewarded", "shop");
            // countryCode is filled from the ad click's answer, so a non-empty value means that
            // request came back.
            waitFor(() -> manager.countryCode != null && !manager.countryCode.isEmpty());
            System.out.println("   country: " + manager.countryCode);

            System.out.println("4. LocalNotification.SetNotification(\"barcelona.blackout.game\", 7, 1000, \"Energy\", \"Your energy is full\")");
            LocalNotification.SetNotification("barcelona.blackout.game", 7, 1000, "Energy", "Your energy is full");
            // The alarm set for one second ahead is fired at once through the shadow AlarmManager,
            // and the looper then delivers its broadcast.
            shadowOf((AlarmManager) launcher.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            Notification local = shadowOf(notifications).getNotification(7);
            print(local);
            local.contentIntent.send();
            Intent tapped = shadowOf(launcher.getApplication()).getNextStartedActivity();
            // The tapped intent is only recorded, so the notification's launcher activity is built
            // from it to see which id it keeps and what it opens next.
            LocalNotificationLauncher opened = Robolectric.buildActivity(LocalNotificationLauncher.class, tapped).create().get();
            System.out.println("   tapped: notificationId " + LocalNotificationLauncher.notificationId
                    + ", opens " + shadowOf(opened).getNextStartedActivity().getComponent().getClassName());

            System.out.println("5. PushNotification.onMessageReceived(title \"Blackout\", message \"New levels\")");
            Map<String, String> data = new HashMap<>();
            data.put("title", "Blackout");
            data.put("message", "New levels");
            Robolectric.setupService(PushNotification.class).onMessageReceived(new RemoteMessage(data));
            Notification push = shadowOf(notifications).getNotification(0);
            print(push);
            System.out.println("   opens " + shadowOf(push.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        finally
        {
            // Frees port 443 even if a step throws, so the next run can bind it again.
            server.stop();
        }
    }

    // Volley's answers arrive on the main looper, which runs only when it is idled.
    private static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // Unlike the test's version, nothing asserts the condition, so after about ten seconds the
        // steps go on and print whatever state there is.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void print(Notification notification)
    {
        View view = notification.contentView.apply(launcher, null);
        String title = ((TextView) view.findViewById(launcher.getResources().getIdentifier("notif_title", "id", launcher.getPackageName()))).getText().toString();
        String message = ((TextView) view.findViewById(launcher.getResources().getIdentifier("notif_message", "id", launcher.getPackageName()))).getText().toString();
        System.out.println("   notification on channel " + notification.getChannelId() + ": " + title + " / " + message);
    }
}
