/*
 * Wraps Google Play's in-app billing service for one app: startSetup binds the service, then on
 * connection checks in-app support and sets mSetupDone, which every later operation requires.
 * Purchase, inventory query and consume each take the single async slot through flagStartAsync and
 * release it in flagEndAsync, so starting a second one before the first ends throws
 * IabAsyncInProgressException. The purchase flow comes back through the activity's
 * onActivityResult into handleActivityResult. Queries and consumes call the service on a new
 * thread and post their result to the main looper. disposeWhenFinished unbinds at once, or defers
 * that to the end of the running operation.
 */
package th.co.daldero.ag.android.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (version 3): binds it, checks that in-app items
 * are supported, queries the owned purchases, launches the purchase flow and consumes purchases.
 * One asynchronous operation runs at a time; listeners are called on the main thread.
 */
public class IabHelper {

	/**
	 * Codes from 0 up are the billing service's own responses; the negative codes are made in this
	 * class for failures that never reach the service or come back unusable, such as a remote
	 * exception or malformed data.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	/**
	 * Keys of the Bundles and Intent extras exchanged with the billing service, plus the only item
	 * type this class queries, buys and checks support for.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	private static final String TAG = "IabHelper";
	/**
	 * Billing API version sent with every service call, including the support check in setup.
	 */
	private static final int API_VERSION = 3;

	private final Context mContext;
	/**
	 * Bound to the main looper whatever thread builds the helper, so finishAsync always frees the
	 * slot and runs listeners on the main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private boolean mSetupDone = false;
	private boolean mDisposed = false;
	/**
	 * Set when disposeWhenFinished arrives mid-operation; flagEndAsync then does the disposal.
	 */
	private boolean mDisposeAfterAsync = false;
	/**
	 * mAsyncInProgress and mAsyncOperation are read and written only inside synchronized methods;
	 * mAsyncOperation names the running operation for the exception and the debug log.
	 */
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Request code and listener of the purchase flow that is waiting for its activity result; a
	 * null listener means none is waiting, and handleActivityResult then claims nothing.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** Thrown when an operation starts while another one is still running. */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	/**
	 * The key would verify purchase signatures; no caller asks for that check, so it is not kept.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeping the application context, not the given one, means the bind made in startSetup is
		// not tied to one activity's lifetime.
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds the billing service and checks in-app support. The listener gets a failure result when
	 * no billing service is there.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Only a successful setup blocks another call; after a failed one mSetupDone stays false,
		// so startSetup may be run again.
		if (mSetupDone)
			throw new IllegalStateException("IAB helper is already set up.");
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only mService is cleared; the connection object stays registered until dispose
				// unbinds it.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after dispose is dropped, and the listener is never
				// called.
				if (mDisposed)
					return;
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
					return;
				}
				try {
					// Setup counts as done only when the service answers OK for in-app items; any
					// other code goes to the listener unchanged, with setup left undone.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
					listener.onIabSetupFinished(new IabResult(response,
							mSetupDone ? "Setup successful." : "Error checking for billing v3 support."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
				}
			}
		};
		// Binds by the billing action pinned to the Play Store package, the same intent
		// Host.bindPlayBilling registers in the tests.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When bindService returns false no connection callback will come, so the listener is told
		// synchronously, before startSetup returns.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public boolean isSetupDone() {
		return mSetupDone;
	}

	public synchronized boolean isAsyncInProgress() {
		return mAsyncInProgress;
	}

	/** Disposes now, or once the running operation has finished. */
	public synchronized void disposeWhenFinished() {
		// Mid-operation, disposal waits for flagEndAsync, so the running service call completes
		// first; its listener then runs just after the unbind.
		if (mAsyncInProgress)
			mDisposeAfterAsync = true;
		else
			dispose();
	}

	private synchronized void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		mDisposed = true;
		// Unbinds only if a bind succeeded; mDisposed keeps a late onServiceConnected from
		// bringing the helper back.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Opens Google Play's purchase screen for the item; its answer comes back through the
	 * activity's onActivityResult with requestCode, to be handed to handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		checkSetupDone("launchPurchaseFlow");
		// The slot is taken before the service call; each early return and catch below frees it
		// with flagEndAsync, while a launched screen keeps it until handleActivityResult.
		flagStartAsync("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			// A non-OK code, for example 7 when the item is already owned, ends the flow here and
			// no screen opens.
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
			// Stored before launching, so the result that comes back when the screen closes finds
			// a matching code and a listener.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Claims only the result of the purchase flow's request code, and tells its listener whether
	 * the item was bought, the user cancelled, or an error came back.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, or a result when no purchase is waiting, returns false so the
		// caller knows it is not billing's; mRequestCode is 0 until the first launch.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is cleared and the slot freed before it is called, so a repeated result is
		// ignored and the listener may start the next operation, such as a consume, without
		// IabAsyncInProgressException.
		mPurchaseListener = null;
		flagEndAsync();
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing response code counts as OK, so the outcome then rests on resultCode alone.
		int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		// Traced: RESULT_OK with code 0 parses the purchase; RESULT_CANCELED reports user-cancel
		// whatever the code; RESULT_OK with code 7 reports 7; any other resultCode with code 0
		// reports IABHELPER_BAD_RESPONSE.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			try {
				Purchase purchase = new Purchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA),
						data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (JSONException | NullPointerException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK
					? IABHELPER_BAD_RESPONSE : response, "Problem purchasing item."), null);
		}
		return true;
	}

	/** Queries the owned in-app purchases on a worker thread. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		// The service call blocks, so it runs on a fresh thread each time; only the listener call
		// goes back to the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Inventory inventory = new Inventory();
				// The inventory reaches the listener even when the result is a failure, holding
				// whatever pages were read before it.
				IabResult result = queryPurchases(inventory);
				finishAsync(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	/** Consumes the purchase by its token on a worker thread. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException {
		checkSetupDone("consume");
		flagStartAsync("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// The purchase's token selects what is consumed; getSku only feeds the result
					// message.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " + purchase.getSku()
							: "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				// Copied to a final local because result is assigned in two branches and the
				// anonymous Runnable can capture only effectively final variables.
				final IabResult consumed = result;
				finishAsync(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, consumed);
					}
				});
			}
		}).start();
	}

	/**
	 * Reads the owned in-app purchases page by page into inventory and returns OK, or the first
	 * failure met.
	 */
	private IabResult queryPurchases(Inventory inventory) {
		String continueToken = null;
		try {
			// The first call sends a null token; each page's continuation token is passed to the
			// next call, and a page without one ends the loop, so pages of 2 and 1 items add 3
			// purchases.
			do {
				Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = owned.getInt(RESPONSE_CODE);
				if (response != BILLING_RESPONSE_RESULT_OK)
					return new IabResult(response, "Error refreshing inventory (querying owned items).");
				ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				// Purchase data and signature are paired by index; purchases with the same product
				// id replace earlier ones in the inventory.
				for (int i = 0; i < data.size(); i++)
					inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
				continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
			} while (continueToken != null);
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException | NullPointerException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
	}

	/** Ends the running operation on the main thread, then tells its listener. */
	private void finishAsync(final Runnable tellListener) {
		// flagEndAsync runs on the main thread just before the listener, so the listener finds the
		// slot free and can start the next operation.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				flagEndAsync();
				tellListener.run();
			}
		});
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone)
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}

	private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
		// Fails without changing any state; the message names both the refused and the running
		// operation.
		if (mAsyncInProgress)
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	private synchronized void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
		// A disposal deferred by disposeWhenFinished happens here, right after the slot is freed.
		if (mDisposeAfterAsync)
			dispose();
	}

	private void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}
}
