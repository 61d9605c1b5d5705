/*
 * Schedules and shows local notifications for the Unity game. SetNotification cancels any alarm
 * with the same id and makes sure the channel exists. It then sets a wake-up alarm that broadcasts
 * back to this receiver after delay milliseconds, carrying title, message, id and bundle.
 * onReceive builds the notification with icons looked up by name and, on Android O and later, a
 * custom layout, and posts it under that id; tapping it opens LocalNotificationLauncher.
 * Scheduling and cancelling go through UnityPlayer.currentActivity, so both need a running Unity
 * activity.
 */
package barcelona.blackout.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import com.unity3d.player.UnityPlayer;

public class LocalNotification extends BroadcastReceiver {

	/**
	 * Same channel id as PushNotification, so both kinds of notification share one channel.
	 */
	private static String channel = "blackout_lab";
	private static long vibration[] = new long[] { 500,500 };

	private static void CreateNotificationChanel()
	{
		// Channels exist only from API 26; creating one with an existing id updates it instead of
		// adding another, so repeat calls do not duplicate it.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

		NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationChannel mChannel = new NotificationChannel(channel, "Blackout Lab", NotificationManager.IMPORTANCE_DEFAULT);
		mChannel.setDescription("Good games are made in Barcelona.");
		mChannel.enableLights(true);
		mChannel.setLightColor(Color.BLUE);
		mChannel.enableVibration(true);
		mChannel.setVibrationPattern(vibration);

		notificationManager.createNotificationChannel(mChannel);
	}

	public static void SetNotification(String bundleId,int id, long delay, String title, String message)
	{
		// Cancel previous notification with that id
		CancelPendingNotification(id);
		CreateNotificationChanel();
		
		// In UNITY any access to static info of the application have to be done through currentActivity
		Activity activity = UnityPlayer.currentActivity;

		Intent intent = new Intent(activity, LocalNotification.class);
		intent.putExtra("title",title);
		intent.putExtra("message",message);
		intent.putExtra("id",id);
		intent.putExtra("bundle", bundleId);
		
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// The id is also the PendingIntent request code, so FLAG_UPDATE_CURRENT replaces the
		// extras of an earlier alarm with the same id; delay counts milliseconds from now, e.g.
		// 60000 fires a minute later.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// A missing id becomes 0; the notification id, request code and launcher extra all use it,
		// so a later notification with the same id replaces this one.
		int id = intent.getIntExtra("id", 0);
		String bundle = intent.getStringExtra("bundle");
		
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");

		Boolean usesVibration = true;
		Boolean usesLed = true;

		Resources res = context.getResources();

		// Show something on the intent
		Intent intentNewIntent = new Intent(context, LocalNotificationLauncher.class);
		intentNewIntent.putExtra("id", id);

		// Creates the PendingIntent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intentNewIntent);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, id, intentNewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channel);
		mBuilder.setContentIntent(resultPendingIntent).setAutoCancel(true).setContentTitle(title).setContentText(message).setTicker(message);

		// small icon
		String packageName = context.getPackageName();
		// getIdentifier resolves names at run time and returns 0 when the resource does not exist.
		mBuilder.setSmallIcon(res.getIdentifier("ic_stat_small_icon", "drawable", packageName));
		
		// large icon
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), res.getIdentifier("icon_notification", "mipmap", packageName)));

		if (usesVibration) mBuilder.setVibrate(vibration);
		// LED on and off for 3000 ms each; on O and later the channel's settings govern lights and
		// vibration instead.
		if (usesLed) mBuilder.setLights(Color.BLUE, 3000, 3000);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			RemoteViews contentView = new RemoteViews(context.getPackageName(), res.getIdentifier("blackout_notification", "layout", context.getPackageName()));
			contentView.setTextViewText(res.getIdentifier("notif_message", "id", context.getPackageName()), message);
			contentView.setTextViewText(res.getIdentifier("notif_title", "id", context.getPackageName()), title);
			mBuilder.setCustomContentView(contentView);
		}
		
		notificationManager.notify(id, mBuilder.build());
	}

	public static void CancelPendingNotification(int id)
	{
		Activity activity = UnityPlayer.currentActivity;
		Intent intent = new Intent(activity, LocalNotification.class);
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Rebuilds a matching PendingIntent: intent matching ignores extras, so the same class and
		// request code id is enough to cancel the scheduled alarm.
		am.cancel(PendingIntent.getBroadcast(activity, id, intent,PendingIntent.FLAG_UPDATE_CURRENT));
	}

}
