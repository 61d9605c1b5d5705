/*
 * Robolectric tests of the plug-in's local and push notifications. Local ones are scheduled
 * through LocalNotification and the shadow AlarmManager. The helper fires the next alarm's
 * PendingIntent and idles the main looper so that its broadcast posts the notification, which is
 * then read from the shadow NotificationManager. Text is checked by inflating the notification's
 * RemoteViews and reading its title and message views. Taps are followed through the activity
 * intents that Robolectric records instead of starting them.
 */
package barcelona.blackout.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
    private static final String GAME_ACTIVITY = "com.google.firebase.MessagingUnityPlayerActivity";
    private Launcher launcher;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void startGame()
    {
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // The shadow lets tests list scheduled alarms and fire them without waiting for their
        // time.
        alarms = shadowOf((AlarmManager) launcher.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) launcher.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // The alarm goes off as Android would: its broadcast reaches LocalNotification.
    private Notification showLocalNotification(int id) throws Exception
    {
        // A delay of 0 makes the alarm due at once, though it goes off only when it is sent below.
        LocalNotification.SetNotification("barcelona.blackout.game", id, 0, "Energy", "Your energy is full");
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notifications).getNotification(id);
    }

    private String text(Notification notification, String id)
    {
        // Inflating the RemoteViews against the launcher gives real TextViews whose ids are looked
        // up by name.
        View view = notification.contentView.apply(launcher, null);
        return ((TextView) view.findViewById(launcher.getResources().getIdentifier(id, "id", launcher.getPackageName()))).getText().toString();
    }

    @Test
    public void notificationIsScheduledAndCancelled()
    {
        long now = System.currentTimeMillis();
        LocalNotification.SetNotification("barcelona.blackout.game", 7, 60000, "Energy", "Your energy is full");

        assertEquals(1, alarms.getScheduledAlarms().size());
        // The delay is in milliseconds from now, so 60000 puts the trigger at least a minute
        // ahead.
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime >= now + 60000);

        // Cancelling by the same id must remove the alarm set above.
        LocalNotification.CancelPendingNotification(7);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmShowsNotificationInBlackoutView() throws Exception
    {
        Notification notification = showLocalNotification(7);

        assertEquals("blackout_lab", notification.getChannelId());
        assertEquals("Energy", text(notification, "notif_title"));
        assertEquals("Your energy is full", text(notification, "notif_message"));
        // A zero resource id would mean no small icon was set.
        assertNotEquals(0, notification.getSmallIcon().getResId());
    }

    @Test
    public void tappingOlderNotificationRecordsItsIdAndOpensGame() throws Exception
    {
        Notification older = showLocalNotification(7);
        // Showing a second notification before tapping the first makes the test fail if the later
        // one's data replaced the id carried by the earlier one.
        showLocalNotification(8);
        older.contentIntent.send();
        // Robolectric records the started activity's intent rather than launching it, so the
        // launcher activity is built from that intent by hand.
        Intent tapped = shadowOf(launcher.getApplication()).getNextStartedActivity();

        LocalNotificationLauncher opened = Robolectric.buildActivity(LocalNotificationLauncher.class, tapped).create().get();

        assertEquals(7, LocalNotificationLauncher.notificationId);
        assertEquals(GAME_ACTIVITY, shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushMessageShowsNotificationThatOpensGame()
    {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Blackout");
        data.put("message", "New levels");

        Robolectric.setupService(PushNotification.class).onMessageReceived(new RemoteMessage(data));

        // The push notification is read back under id 0.
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Blackout", text(notification, "notif_title"));
        assertEquals("New levels", text(notification, "notif_message"));
        PendingIntent open = notification.contentIntent;
        // getSavedIntent gives the intent wrapped in the PendingIntent, naming the activity it
        // would open.
        assertEquals(GAME_ACTIVITY, shadowOf(open).getSavedIntent().getComponent().getClassName());
    }
}
