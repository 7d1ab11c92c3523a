package th.co.daldero.ag.android.util;

import android.content.BroadcastReceiver;

/**
 * The type of InappPurchaseActivity's receiver field, which that activity unregisters on destroy.
 * The plug-in registers none.
 */
public abstract class IabBroadcastReceiver extends BroadcastReceiver {
}
