/*
 * Unity player activity that stores itself in a static field and quits and drops any existing
 * player before the base onCreate builds one. After that it creates the Firebase Analytics
 * instance that BlackoutManager.logEvent uses.
 */
package barcelona.blackout.android;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayerActivity;

public class Launcher extends UnityPlayerActivity {
    // firebase analytics
    public FirebaseAnalytics mFirebaseAnalytics;
    public static Launcher instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Save instance
        instance = this;

        // quit the current player
        if (mUnityPlayer != null)
        {
        	// force finish
            mUnityPlayer.quit();
        	mUnityPlayer = null;
        }
    	
        super.onCreate(savedInstanceState);

        Initialize();
    }

    void Initialize()
    {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
}
