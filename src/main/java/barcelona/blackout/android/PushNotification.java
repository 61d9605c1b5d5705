/*
 * Turns each incoming Firebase data message into a system notification. onMessageReceived reads
 * the message and title entries of the data map and passes them to sendNotification.
 * sendNotification returns without notifying when the Firebase Unity activity class cannot be
 * loaded. Otherwise the notification shows a custom layout filled with title and message and opens
 * that activity on tap. Below Android O it is built directly with default lights, vibration and
 * sound; from O on it is built on the shared channel, created first. Every push uses notification
 * id 0, so a new one replaces any still showing.
 */
package barcelona.blackout.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushNotification extends FirebaseMessagingService {

    private static String channel = "blackout_lab";
    private static long vibration[] = new long[] { 500,500 };

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("BLACKOUT", "At least called?");
      // Only the data payload is read; a missing key gives null.
      String msg = remoteMessage.getData().get("message");
      String title = remoteMessage.getData().get("title");

        sendNotification(msg, title);
    }

    private void sendNotification(String messageBody, String title) {
        Class<?> cls = null;

        try {
          cls = Class.forName("com.google.firebase.MessagingUnityPlayerActivity"); //Name of the activity
        } catch (ClassNotFoundException e) {
        }

        if(cls == null) return;

        Resources res = getResources();
        Intent intent = new Intent(this, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is shared by every push; FLAG_ONE_SHOT lets the intent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = res.getIdentifier("ic_stat_small_icon", "drawable", getPackageName());
        Notification notification = null;

        RemoteViews contentView = new RemoteViews(getPackageName(), res.getIdentifier("blackout_notification", "layout", getPackageName()));
        contentView.setTextViewText(res.getIdentifier("notif_message", "id", getPackageName()), messageBody);
        contentView.setTextViewText(res.getIdentifier("notif_title", "id", getPackageName()), title);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            // Legacy constructor taking the icon, ticker text and a when of 0.
            notification = new Notification(icon, messageBody, 0);
            notification.contentView = contentView;
            notification.contentIntent = pendingIntent;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_SOUND;

            notificationManager.notify(0 /* ID of notification */, notification);
        }
        else
        {
            CreateNotificationChanel();

            notification = new Notification.Builder(this, channel).setAutoCancel(true).setSmallIcon(icon).setCustomContentView(contentView).setContentIntent(pendingIntent).build();

            notificationManager.notify(0 /* ID of notification */, notification);
        }
    }

    private void CreateNotificationChanel()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel mChannel = new NotificationChannel(channel, "Blackout Lab", NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.setDescription("Good games are made in Barcelona.");
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        mChannel.enableVibration(true);
        mChannel.setVibrationPattern(vibration);

        notificationManager.createNotificationChannel(mChannel);
    }
}
