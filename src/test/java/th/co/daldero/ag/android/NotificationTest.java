/*
 * Tests NotificationActivity's local notifications under Robolectric: scheduling leaves an
 * AlarmManager alarm, Host.fireAlarm fires it and delivers its broadcast, and the posted
 * notification is checked for title, text, ticker, icon and the AndroidPlugin activity it opens.
 * Further tests cover rescheduling, repeating alarms, cancelling by request code and clearing
 * posted notifications.
 */
package th.co.daldero.ag.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.onevcat.uniwebview.AndroidPlugin;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * A platform drawable, so the posted notification's small icon has a resource id to compare.
     */
    private static final int ICON = android.R.drawable.ic_dialog_info;

    private Activity game;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // The AndroidPlugin activity is the context given to the plug-in and the activity the
        // notification's content intent must open.
        game = Robolectric.buildActivity(AndroidPlugin.class).setup().get();
        UnityPlayer.currentActivity = game;
        alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Fires the alarm and requires exactly one posted notification, which it returns.
     */
    private Notification fire(ScheduledAlarm alarm) {
        Host.fireAlarm(alarms, alarm);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFires() {
        long before = System.currentTimeMillis();
        new NotificationActivity().scheduleLocalNotify(game, 60000, "Energy is full", "Come back", ICON);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The trigger time must fall within 1000 ms of start plus the delay: started at 5000 ms,
        // about 65000 ms is expected, with slack for time passing during the call.
        assertEquals(before + 60000, alarm.getTriggerAtMs(), 1000);

        Notification notification = fire(alarm);
        // The third argument shows as the text and the fourth as the title; the ticker text is
        // fixed.
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Energy is full", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("New message Alert", notification.tickerText.toString());
        assertEquals(ICON, notification.getSmallIcon().getResId());
        assertEquals(AndroidPlugin.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void rescheduledNotificationShowsTheLatestMessage() {
        NotificationActivity plugin = new NotificationActivity();
        plugin.scheduleLocalNotify(game, 60000, "Energy is full", "Come back", ICON);
        plugin.scheduleLocalNotify(game, 60000, "Daily bonus", "Collect it", ICON);
        // After two schedules, the notification shown carries the second call's title and text.
        Notification notification = fire(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals("Collect it", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Daily bonus", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void repeatingNotificationRepeatsAtItsInterval() {
        // The first argument is the request code that CancelNotification takes; 3600000 ms, one
        // hour, becomes the repeat interval.
        new NotificationActivity().SetRepeatingNotification(3, 1000, "Daily bonus", "Collect it", 3600000, ICON);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(3600000, alarm.getIntervalMs());
        // The repeating notification's text is the fourth argument with Repeating appended.
        assertEquals("Collect itRepeating", fire(alarm).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void cancelRemovesOnlyTheAlarmOfThatRequestCode() {
        NotificationActivity plugin = new NotificationActivity();
        // This overload takes request code 7, so the one-shot RTC alarm and the repeating
        // RTC_WAKEUP alarm coexist.
        plugin.scheduleLocalNotify(game, 60000, "One", "First", ICON, 7);
        plugin.SetRepeatingNotification(9, 1000, "Two", "Second", 3600000, ICON);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        // Cancelling 7 leaves only the RTC_WAKEUP alarm of request code 9.
        plugin.cancelLocalNotify(game, 7);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, shadowOf(alarms).peekNextScheduledAlarm().getType());

        plugin.CancelNotification(9);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void cancelAllClearsPostedNotifications() {
        NotificationActivity plugin = new NotificationActivity();
        // A zero delay gives an alarm that fire can deliver at once, so there is a posted
        // notification for cancelAllLocalNotify to clear.
        plugin.scheduleLocalNotify(game, 0, "Energy is full", "Come back", ICON);
        fire(shadowOf(alarms).peekNextScheduledAlarm());
        plugin.cancelAllLocalNotify(game);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
