/*
 * Application subclass that logs its lifecycle under the shared ALTERNA tag, runs Growth Push
 * setup once in onCreate and only logs low-memory events.
 */
package jp.co.cyberagent.melo;

import android.app.Application;
import android.util.Log;

public class MeloApplication extends Application {
    public static final String TAG = "ALTERNA";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "----- " + this.getClass().getName() + ".onCreate() -----");
        // Runs after super.onCreate so the application is fully created before the SDK gets its
        // context.
        GrowthPushInitializer.initialize(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(TAG, "----- " + this.getClass().getName() + ".onLowMemory() -----");
    }
}
