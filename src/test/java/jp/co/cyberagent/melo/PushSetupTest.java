/*
 * Checks under Robolectric that the app's start configures the push client from manifest meta-data
 * and tracks a launch, and that opening a push tracks a second event and opens AndroidPlugin.
 * Other tests edit the package manager's meta-data and rerun GrowthPushInitializer.initialize or
 * onCreate to see how the environment name, the secret and a missing secret are handled.
 */
package jp.co.cyberagent.melo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.growthpush.GrowthPush;
import com.growthpush.model.Environment;
import com.onevcat.uniwebview.AndroidPlugin;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushSetupTest {

    private final GrowthPush push = GrowthPush.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The manifest's meta-data as the package manager hands it out. */
    private Bundle metaData() {
        // Returns the live meta-data Bundle, so a putString or remove here changes what a later
        // initialize reads.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }

    private String lastEvent() {
        List<String> events = push.getEvents();
        // Newest tracked event; tests compare it and the one before it to check their order.
        return events.get(events.size() - 1);
    }

    @Test
    public void appStartSetsUpPushFromManifest() {
        // Robolectric creates and starts the manifest's application before each test, so these
        // values come from MeloApplication's own start.
        assertTrue(app instanceof MeloApplication);
        assertEquals("ag-app", push.getApplicationId());
        assertEquals("ag-secret", push.getSecret());
        assertEquals("ag-sender", push.getSenderId());
        assertEquals(Environment.development, push.getEnvironment());
        assertEquals("1.0", push.getDeviceTags().get("Version"));
        assertEquals("Launch", lastEvent());
    }

    @Test
    public void openedPushOpensAppAndTracksLaunchViaPush() {
        push.getReceiveHandler().getCallback().onOpen(app, new Intent());
        List<String> events = push.getEvents();
        // Opening the push adds its event after the start's Launch instead of replacing it.
        assertEquals("Launch", events.get(events.size() - 2));
        assertEquals("Launch via push notification", lastEvent());
        assertEquals(AndroidPlugin.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlyExactProductionSelectsProductionAndSecretIsTrimmed() throws Exception {
        // Exact Production picks production, and surrounding spaces and newline are trimmed from
        // the secret.
        metaData().putString("gbp.env", "Production");
        metaData().putString("gbp.sid", "  ag-secret \n");
        GrowthPushInitializer.initialize(app);
        assertEquals(Environment.production, push.getEnvironment());
        assertEquals("ag-secret", push.getSecret());

        // Lowercase production does not match and falls back to development.
        metaData().putString("gbp.env", "production");
        GrowthPushInitializer.initialize(app);
        assertEquals(Environment.development, push.getEnvironment());
    }

    @Test
    public void missingSecretIsLoggedAndStartCompletesWithoutRegistering() throws Exception {
        int events = push.getEvents().size();
        // Without a secret, start must log GrowthPushInitializeError and not register: the sender
        // id keeps the first start's value although a new one is set, and no event is added.
        metaData().remove("gbp.sid");
        metaData().putString("gbp.rri", "other-sender");
        ((MeloApplication) app).onCreate();

        assertEquals("ag-sender", push.getSenderId());
        assertEquals(events, push.getEvents().size());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MeloApplication.TAG))
            logged |= item.type == Log.ERROR && "GrowthPushInitializeError".equals(item.msg);
        assertTrue(logged);
    }
}
