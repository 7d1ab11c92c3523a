// Stand-in for the GrowthPush SDK (no registry serves it): a receive handler keeps the callback
// that the push service calls when a push is opened.
package com.growthpush.handler;

import android.content.Context;
import android.content.Intent;

public class BaseReceiveHandler {

    private final Callback callback;

    public BaseReceiveHandler(Callback callback) {
        this.callback = callback;
    }

    public Callback getCallback() {
        return callback;
    }

    public static class Callback {
        /** Opens the app at its launch activity. */
        public void onOpen(Context context, Intent intent) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
            }
        }
    }
}
