/*
 * Schedules and cancels alarms whose broadcasts go to NotificationPublisher, which posts the
 * notification when the alarm fires. Each schedule call puts the title, message, icon, ticker and
 * a random notification id into an Intent for NotificationPublisher, then wraps it in a broadcast
 * PendingIntent keyed by a request code. To cancel, the code rebuilds a bare Intent for the same
 * receiver with the same request code. Android compares PendingIntents without looking at extras,
 * so this bare Intent finds the scheduled one. Some methods take an Activity, while
 * CancelNotification and SetRepeatingNotification fetch UnityPlayer.currentActivity themselves.
 */
package th.co.daldero.ag.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Random;

public class NotificationActivity {

    /**
     * Request code used by the five-argument scheduleLocalNotify. Nothing shown changes it from 0,
     * so each call of that overload targets the same PendingIntent, and AlarmManager.set replaces
     * the alarm scheduled before it.
     */
    int requestCode = 0;

    public void cancelLocalNotify(Activity activity, int reqCode) {
        Intent intent = new Intent(activity, NotificationPublisher.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.d("cancelLocalNotify", "intent:" + intent);
        Log.d("cancelLocalNotify", "time:" + System.currentTimeMillis());
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    public void CancelNotification(int id) {
        Activity activity = UnityPlayer.currentActivity;
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
        // The id must equal the request code used when the alarm was scheduled, for example the id
        // passed to SetRepeatingNotification.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, notificationIntent, 0);
        if (pendingIntent != null) {
            am.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    /**
     * Removes only notifications already posted; alarms still pending will post new ones later.
     */
    public void cancelAllLocalNotify(Activity activity) {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    public void scheduleLocalNotify(Activity activity, long delay, String message, String title, int icon) {
        Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, randomid());
        notificationIntent.putExtra("smallIcon", icon);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("ticker", "New message Alert");
        // FLAG_UPDATE_CURRENT puts this call's extras into an existing matching PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // futureInMillis counts from boot time and is only logged; the alarm below is set on
        // wall-clock time.
        long futureInMillis = SystemClock.elapsedRealtime() + delay;

        if (InappPurchaseActivity.DEBUG) {
            Log.d("time", "currentTimeMillis:" + System.currentTimeMillis());
            Log.d("time", "elapsedRealtime:" + SystemClock.elapsedRealtime());
            Log.d("time", "futureInMillis:" + futureInMillis);
        }

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // RTC fires at currentTimeMillis + delay, so a delay of 60000 fires one minute from now.
        // It does not wake a sleeping device; the broadcast arrives when the device next wakes.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingIntent);
    }

    /**
     * Same as the overload above, except the caller chooses the request code. Alarms with
     * different codes stay pending side by side, and each can be cancelled by its own code.
     */
    public void scheduleLocalNotify(Activity activity, long delay, String message, String title, int icon, int requestCode) {
        Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, randomid());
        notificationIntent.putExtra("smallIcon", icon);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("ticker", "New message Alert");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        long futureInMillis = SystemClock.elapsedRealtime() + delay;

        if (InappPurchaseActivity.DEBUG) {
            Log.d("time", "currentTimeMillis:" + System.currentTimeMillis());
            Log.d("time", "elapsedRealtime:" + SystemClock.elapsedRealtime());
            Log.d("time", "futureInMillis:" + futureInMillis);
        }

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingIntent);
    }

    // Random six-digit notification id.
    int randomid() {
        Random myRandom = new Random();
        int id = 100000;
        // nextInt(900000) gives 0..899999, so id ranges over 100000..999999; a draw of 42 gives
        // 100042. Ids are not checked for uniqueness, and a repeated id makes the later
        // notification replace the earlier one.
        id += myRandom.nextInt(900000);
        if (InappPurchaseActivity.DEBUG) {
            Log.d("NotificationActivity", id + "");
        }
        return id;
    }

    public void SetRepeatingNotification(int id, long delay, String title, String message,
                                         long interval, int drawable) {
        Activity activity = UnityPlayer.currentActivity;
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
        notificationIntent.putExtra("ticker", "New message Alert");
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("message", message + "Repeating");
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, randomid());
        notificationIntent.putExtra("smallIcon", drawable);
        // Here id is only the request code. The posted notification gets a fresh random id each
        // time, while CancelNotification(id) stops the repeating alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP wakes the device. The first broadcast fires at now + delay, then again every
        // interval milliseconds.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, interval, pendingIntent);
    }
}
