package th.co.daldero.ag.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** What Android and Google Play do around the plug-in, played under Robolectric. */
final class Host {

    private Host() {
    }

    /** Hands the Play billing stand-in to the helper's bind, as the system would. */
    static PlayBillingService bindPlayBilling() {
        PlayBillingService play = new PlayBillingService(RuntimeEnvironment.getApplication());
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), play);
        return play;
    }

    /** Creates the activity that the plug-in last started, as Android would. */
    static <T extends Activity> T startActivity(Class<T> type) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (!type.getName().equals(started.getComponent().getClassName()))
            throw new AssertionError("started " + started.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Plays Google Play's purchase screen that the activity opened, and hands its answer back. */
    static void answerPlayScreen(Activity activity, PlayBillingService play) {
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        Intent data = new Intent();
        int resultCode = play.playPurchaseScreen(request.intent, data);
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
    }

    /** Fires the alarm as the system would, and delivers its broadcast. */
    static void fireAlarm(AlarmManager alarms, ScheduledAlarm alarm) {
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, while the billing helper's worker threads answer. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
