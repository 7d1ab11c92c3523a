package th.co.daldero.ag.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.android.vending.billing.PlayBillingService;
import com.growthpush.GrowthPush;
import com.onevcat.uniwebview.AndroidPlugin;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The start: plays the Unity game's part against the plug-in under Robolectric and prints each
 * result. Run it with the README's start command; it is not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    /**
     * One entry per callback call, result and error joined; awaitCallback only counts the entries
     * and never reads them.
     */
    private final List<String> results = new ArrayList<>();
    private final PurchaseInfoCallback print = (result, error) -> {
        System.out.println("  callback(\"" + result + "\", \"" + error + "\")");
        results.add(result + error);
    };

    /**
     * Sets the target at one more than the current count, so with two results already stored it
     * waits until a third arrives.
     */
    private void awaitCallback() throws InterruptedException {
        int expected = results.size() + 1;
        Host.idleUntil(() -> results.size() >= expected);
    }

    @Test
    public void play() throws Exception {
        // Prints whatever the GrowthPush singleton holds at this point; any field that nothing has
        // set prints as null.
        GrowthPush push = GrowthPush.getInstance();
        System.out.println("App start, push set-up: app " + push.getApplicationId() + ", sender " + push.getSenderId()
                + ", " + push.getEnvironment() + ", tags " + push.getDeviceTags() + ", events " + push.getEvents());

        // setup() takes the activity through create, start and resume, so it is live before any
        // plug-in code reaches it through UnityPlayer.currentActivity.
        AndroidPlugin game = Robolectric.buildActivity(AndroidPlugin.class).setup().get();
        UnityPlayer.currentActivity = game;
        PlayBillingService play = Host.bindPlayBilling();

        System.out.println("Buy agth_tier1 (Play's screen answers unpaid):");
        new AppIndex().purchaseProduct("agth_tier1", "tid-0001", print);
        Host.answerPlayScreen(Host.startActivity(InappPurchaseActivity.class), play);
        awaitCallback();

        System.out.println("Consume agth_tier1:");
        new AppIndex().consumable("agth_tier1", print);
        Host.startActivity(ConsumeProduct.class);
        awaitCallback();

        System.out.println("Restore owned items:");
        new AppIndex().initialPayment(print);
        Host.startActivity(InitialPayment.class);
        awaitCallback();

        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationActivity plugin = new NotificationActivity();
        int icon = android.R.drawable.ic_dialog_info;

        System.out.println("Local notification in 5 s, its alarm fired:");
        plugin.scheduleLocalNotify(game, 5000, "Your energy is full", "Come back", icon, 1);
        // Fires the alarm right away instead of waiting the 5 seconds.
        Host.fireAlarm(alarms, shadowOf(alarms).peekNextScheduledAlarm());
        printNotifications(notifications);

        System.out.println("Repeating notification every hour, its alarm fired:");
        plugin.SetRepeatingNotification(2, 1000, "Daily bonus", "Collect it", AlarmManager.INTERVAL_HOUR, icon);
        ScheduledAlarm repeating = shadowOf(alarms).peekNextScheduledAlarm();
        // An alarm set with INTERVAL_HOUR prints 3600000 here.
        System.out.println("  alarm interval " + repeating.getIntervalMs() + " ms");
        Host.fireAlarm(alarms, repeating);
        printNotifications(notifications);

        plugin.scheduleLocalNotify(game, 60000, "Later", "Reminder", icon, 3);
        // Counts the scheduled alarms before either cancel, so the count printed below shows how
        // many the two calls removed.
        System.out.println("Cancel request codes 3 and 2 of alarms " + shadowOf(alarms).getScheduledAlarms().size() + ":");
        plugin.cancelLocalNotify(game, 3);
        plugin.CancelNotification(2);
        System.out.println("  alarms left " + shadowOf(alarms).getScheduledAlarms().size());

        System.out.println("Clear shown notifications:");
        plugin.cancelAllLocalNotify(game);
        printNotifications(notifications);
    }

    private static void printNotifications(NotificationManager notifications) {
        // Lists only notifications that are posted and not cancelled, so after
        // cancelAllLocalNotify the count shows what is still on screen.
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        System.out.println("  notifications shown " + posted.size());
        for (Notification n : posted)
            System.out.println("  \"" + n.extras.getString(Notification.EXTRA_TITLE) + "\": \""
                    + n.extras.getString(Notification.EXTRA_TEXT) + "\"");
    }
}
