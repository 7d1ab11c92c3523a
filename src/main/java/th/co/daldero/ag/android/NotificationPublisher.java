/*
 * Receives the alarm broadcasts scheduled by NotificationActivity and turns each one into a posted
 * notification. onReceive reads the extras the scheduler packed and builds a tap action that opens
 * AndroidPlugin on top of its declared parent stack. It then posts the notification under the id
 * carried in the broadcast.
 */
package th.co.daldero.ag.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.onevcat.uniwebview.AndroidPlugin;

public class NotificationPublisher extends BroadcastReceiver {

    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";


    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("NOTIFICATION_ID", "intent:" + intent);

        Intent resultIntent = new Intent(context, AndroidPlugin.class);

        // If the id or icon extra is missing, it falls back to 0.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        String ticker = intent.getStringExtra("ticker");
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        int s_icon = intent.getIntExtra("smallIcon", 0);
        Log.d("NOTIFICATION_ID", "id" + id);


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(AndroidPlugin.class);
        stackBuilder.addNextIntent(resultIntent);

        // Every notification shares request code 0 with FLAG_UPDATE_CURRENT, so all taps resolve
        // to one PendingIntent. Because resultIntent carries no extras, this does not change what
        // opens.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        Notification notification;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        notification = mBuilder.setContentTitle(title)
                .setContentText(message).setTicker(ticker)
                .setSmallIcon(s_icon)
                .setContentIntent(resultPendingIntent)
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already showing replaces that notification.
        notificationManager.notify(id, notification);
    }
}
