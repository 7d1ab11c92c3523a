/*
 * Reads Growth Push settings from the application's manifest meta-data and uses them to set up the
 * GrowthPush singleton at app start. The environment is production only when the value matches
 * "Production" exactly; anything else, including a missing value, selects development, which also
 * logs the settings with the secret masked. After initialization it requests a registration id for
 * the sender id, sets device tags, records a Launch event and installs a receive handler that
 * records a separate event when a notification is opened. Any exception is logged and swallowed,
 * so a bad configuration never stops application startup.
 */
package jp.co.cyberagent.melo;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.growthpush.GrowthPush;
import com.growthpush.handler.BaseReceiveHandler;
import com.growthpush.handler.DefaultReceiveHandler;
import com.growthpush.model.Environment;

public class GrowthPushInitializer {
    public static final String KEY_APP_ID = "gbp.app";
    public static final String KEY_SECRET_ID = "gbp.sid";
    public static final String KEY_SENDER_ID = "gbp.rri";
    public static final String KEY_ENVIRONMENT = "gbp.env";
    public static final String ENVIRONMENT_PRODUCTION = "Production";
    public static final String EVENT_LAUNCH = "Launch";
    public static final String EVENT_LAUNCH_VIA_PUSH_NOTIFICATION = "Launch via push notification";

    public static void initialize(Application application) {
        try {
            // GET_META_DATA is needed for metaData to be filled; without any meta-data the bundle
            // is null and the first getString throws, which the catch below handles.
            ApplicationInfo app = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;

            String appId = bundle.getString(KEY_APP_ID);
            // trim is called directly on the result, so a missing gbp.sid entry throws
            // NullPointerException and skips the whole setup.
            String secretId = bundle.getString(KEY_SECRET_ID).trim();
            String senderId = bundle.getString(KEY_SENDER_ID);
            String envStr = bundle.getString(KEY_ENVIRONMENT);

            Environment env = null;
            // The comparison is case-sensitive: "Production" gives production, while "production"
            // or null gives development.
            if (ENVIRONMENT_PRODUCTION.equals(envStr)) {
                env = Environment.production;
            } else {
                env = Environment.development;
            }

            if(Environment.development.equals(env)) {
                Log.i(MeloApplication.TAG, "appId: " + appId);
                Log.i(MeloApplication.TAG, "secretId: ***");
                Log.i(MeloApplication.TAG, "senderId: " + senderId);
                Log.i(MeloApplication.TAG, "envStr: " + envStr);
                Log.i(MeloApplication.TAG, "env: " + env);
            }

            GrowthPush growthPush = GrowthPush.getInstance();
            growthPush.initialize(application.getApplicationContext(), appId, secretId, env, true);
            growthPush.requestRegistrationId(senderId);
            growthPush.setDeviceTags();
            growthPush.trackEvent(EVENT_LAUNCH);

            // The handler's onOpen keeps the callback's own behaviour through super, then records
            // the push-launch event so opens via notification are counted apart from plain
            // launches.
            GrowthPush.getInstance().setReceiveHandler(new DefaultReceiveHandler(new BaseReceiveHandler.Callback() {
                @Override
                public void onOpen(Context context, Intent intent) {
                    super.onOpen(context, intent);
                    GrowthPush.getInstance().trackEvent(EVENT_LAUNCH_VIA_PUSH_NOTIFICATION);
                }
            }));
        } catch (Exception e) {
            // Catches everything, including the null-pointer cases above, and only logs the error.
            Log.e(MeloApplication.TAG, "GrowthPushInitializeError", e);
        }
    }
}
