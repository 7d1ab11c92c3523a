/*
 * Runs one in-app purchase for a Unity game and reports the outcome through a
 * PurchaseInfoCallback. purchaseProduct is called on an instance that is not the shown activity.
 * It stores the product ID, transaction ID (tid) and callback in static fields and starts a new
 * InappPurchaseActivity, so those statics are the only link between the caller and the purchase
 * screen. onCreate sets up the IabHelper and launches the purchase flow only after setup succeeds.
 * The store's answer arrives in onActivityResult, which builds a JSON summary, calls the listener
 * and finishes. The tid is also saved in default SharedPreferences under the product ID, where
 * InitialPayment reads it back.
 */
package th.co.daldero.ag.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import th.co.daldero.ag.android.util.IabBroadcastReceiver;
import th.co.daldero.ag.android.util.IabHelper;
import th.co.daldero.ag.android.util.IabResult;
import th.co.daldero.ag.android.util.Inventory;
import th.co.daldero.ag.android.util.Purchase;

public class InappPurchaseActivity extends Activity {

	/**
	 * Shared switch that InitialPayment reads too; most logging is wrapped in it, but a few Log.d
	 * calls run regardless.
	 */
	public static final Boolean DEBUG = true;

	private static final String TAG = "InappPurchaseActivity";

	/**
	 * Intent extra keys under which the billing result carries the purchase JSON and its
	 * signature; InitialPayment uses the same constants.
	 */
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	IabBroadcastReceiver mBroadcastReceiver;
	/**
	 * The request code passed to launchPurchaseFlow. onActivityResult treats RESULT_OK as a
	 * purchase only when the codes match.
	 */
	private static final int RC_REQUEST = 10001;
	public static SharedPreferences settings = null;
	/**
	 * Set from the launching intent in onCreate and read later by purchaseItem and the listeners;
	 * being static, the next purchase overwrites it.
	 */
	private static String ITEM_ID;
	public static SharedPreferences.Editor editor = null;
	protected static String tid;
	IabHelper mHelper;

	JSONObject jsonObject = null;

	protected static String current_pid;

	/**
	 * Static, so the callback handed to purchaseProduct on one instance is seen by the activity
	 * instance the system creates.
	 */
	protected static PurchaseInfoCallback listener;

	Activity activity;

	// True while launchPurchaseFlow runs: a failure then means the purchase screen never opened.
	boolean launchingPurchase;

	public InappPurchaseActivity() {
		if (DEBUG)
			Log.d(TAG, "Constructor");
		activity = this;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ITEM_ID = this.getIntent().getStringExtra("ITEM_ID");
		tid = this.getIntent().getStringExtra("TID");

		if (DEBUG)
			Log.d(TAG, "ITEM_ID::" + ITEM_ID);

		if (DEBUG)
			Log.d(TAG, "creating IAB helper1.");

		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);

		if (DEBUG)
			Log.d(TAG, "startSetup IAB helper1.");

		// Setup is asynchronous; the purchase is launched only from the success branch of this
		// callback.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {

				if (DEBUG) {
					Log.d(TAG,
							"Problem setting up In-app Billing ...."
									+ "response::" + result.getResponse()
									+ "message :: " + result.getMessage());
				}

				if (!result.isSuccess()) {

					if (DEBUG)
						Log.d(TAG, "Problem setting up In-app Billing: "
								+ result);
					// A setup failure ends the flow: the listener gets an empty result with an
					// error text and the activity closes.
					if (listener != null)
						listener.InfoCallback("", "error set up in-app billing");
					activity.finish();

				} else {
					if (DEBUG)
						Log.d(TAG, "onCreate purchaseItem");
					purchaseItem(ITEM_ID);

					try {
						if (mHelper.isSetupDone() && !mHelper.isAsyncInProgress()) {

							if (DEBUG)
								Log.d(TAG,
										"onCreate queryInventoryAsync(mGotInventoryListener)");

						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		});

	}

	/**
	 * Launches the store purchase screen with RC_REQUEST and an empty developer payload. The flag
	 * around the call lets mPurchaseFinishedListener tell a failure reported during the launch
	 * from one reported later. An IabAsyncInProgressException is only printed, which skips save
	 * and leaves the activity open with no callback.
	 */
	private void purchaseItem(String item_id) {
		try {
			if (DEBUG)
				Log.d(TAG, "purchaseItem " + item_id);
			launchingPurchase = true;
			mHelper.launchPurchaseFlow(this, item_id, RC_REQUEST,
					mPurchaseFinishedListener, "");
			launchingPurchase = false;

			// Stores the tid under the product ID before payment completes; InitialPayment reads
			// this key back when it lists owned items.
			save(ITEM_ID, tid);

		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only results the helper handled become listener calls. RESULT_OK reports purchase data,
	 * RESULT_CANCELED reports "RESULT_CANCELED", and a null intent reports "Error". Any other
	 * result code leaves the activity open.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (DEBUG)
			Log.d(TAG, "onActivityResult requestCode1:" + requestCode
					+ ",resultCode2:" + resultCode + ",data:" + data);

		// Pass on the activity result to the helper for handling
		if (mHelper == null) {

			// mHelper is null only after onDestroy cleared it, so the result cannot be processed.
			if (DEBUG)
				Log.d(TAG, "onActivityResult mHelper null");

			listener.InfoCallback("", "Error");
			activity.finish();
			return;

		}
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...

			super.onActivityResult(requestCode, resultCode, data);
		} else {

			if (DEBUG)
				Log.d(TAG, "onActivityResult mHelper not null");
			if (DEBUG) {
				Log.d(TAG, "current_pid: " + ITEM_ID);

				Log.d(TAG, "current_transid: " + tid);

				Log.d(TAG,
						"onActivityResult get tid after purchase ::"
								+ read(ITEM_ID, ""));

			}
			if (listener != null && data != null) {

				if (resultCode == RESULT_OK && requestCode == RC_REQUEST) {

					String error = "";
					String purchaseData = data
							.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
					String dataSignature = data
							.getStringExtra(RESPONSE_INAPP_SIGNATURE);

					if (purchaseData != null) {
						// productId is parsed from the purchase JSON, not taken from ITEM_ID. For
						// example, a tid of "T1" gives
						// {"purchaseData":…,"signature":…,"tid":"T1","productId":"agth_tier1"}.
						String purchaseInfo = setJsonObject(purchaseData,
								dataSignature,
								getValueJsonObjectString(purchaseData, "productId"),
								tid);
						if (DEBUG)
							Log.d(TAG, "onActivityResult listener not null. ");
						listener.InfoCallback(purchaseInfo, error);
						activity.finish();
					} else {
						listener.InfoCallback("", "purchaseData is null");
						activity.finish();
					}

				} else if (resultCode == RESULT_CANCELED) {
					String error = "RESULT_CANCELED";
					if (DEBUG)
						Log.d(TAG, "onActivityResult listener not null. ");
					listener.InfoCallback("", error);
					activity.finish();
				}
			} else if (data == null) {
				if (DEBUG)
					Log.d(TAG, "listener is null. data is null.");
				// Contain null content.
				if (listener != null)
					listener.InfoCallback("", "Error");
				activity.finish();
			}
		}
	}

	/**
	 * Nulling mHelper after disposal is the signal the billing listeners check so they ignore
	 * callbacks that arrive later.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (DEBUG)
			Log.d(TAG, "onDestroy.");
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}

		if (DEBUG)
			Log.d(TAG, "Destroying helper.");
		if (mHelper != null) {
			mHelper.disposeWhenFinished();
			mHelper = null;
		}

	}

	// Listener that's called when we finish querying the items and subscriptions
	// we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			if (DEBUG && result != null && inventory != null)
				Log.d(TAG, "Query inventory finished. " + inventory.toString());

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;
			// Is it a failure?
			if (result.isFailure()) {
				return;
			}

		}
	};

	/**
	 * callback when purchase finished
	 */

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Reporting for completed purchases is left to onActivityResult. On an OK result this
		// listener only makes the stored tid for the bought product match the current one. For
		// example, if "T2" is saved under agth_tier3 and tid is "T3", the key is rewritten to
		// "T3". A failure is reported here only while launchingPurchase is set.
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			if (result != null) {
				if (DEBUG)
					Log.d(TAG, "Purchase result: " + result.getResponse());
				if (purchase != null)
					Log.d(TAG, "Purchase finished: " + purchase.toString());
			}

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (!result.isFailure()) {

				if (DEBUG)
					Log.d(TAG, "Purchase finished to ActivityResult");

				if (result.isSuccess()) {

					if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_OK) {
						// purchase success
						if (!read(getValueJsonObjectString(purchase.getOriginalJson(),
								"productId"), "").equalsIgnoreCase(tid)) {
							// store the current tid for this product

							save(getValueJsonObjectString(purchase.getOriginalJson(),
									"productId"), tid);

							if (DEBUG)
								Log.d(TAG, "Purchase finished tid not match");

						}

						if (DEBUG)
							Log.d(TAG, "Purchase finished to ActivityResult code 1001"
									+ read(ITEM_ID, ""));

					} else {

						if (DEBUG)
							Log.d(TAG, "Purchase finished to ActivityResult code other"
									+ read(ITEM_ID, ""));

					}

				}

			} else if (launchingPurchase) {
				// No activity result follows (e.g. item already owned), so report the failure here.
				if (listener != null)
					listener.InfoCallback("", result.toString());
				activity.finish();
			}

		}

	};

	/**
	 * callback when consume finished
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Only logs the consume outcome; it neither calls the listener nor finishes the activity.
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			if (DEBUG)
				Log.d(TAG, "Consumption finished. Purchase: " + purchase
						+ ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isSuccess()) {
				if (DEBUG)
					Log.d(TAG, "result.isSuccess()" + result.getMessage());
				if (DEBUG)
					Log.d(TAG, "consumption . ");
				if (result.getResponse() == -1 && DEBUG)
					Log.d(TAG, "purchaseInfo consume item");

			} else {

				if (DEBUG)
					Log.d(TAG, "Consume error End consumption flow.");

			}

		}

	};

	/* Inapp usage payment */

	public void purchaseProduct(Object productid, PurchaseInfoCallback callback,
			Object tid) {
		if (DEBUG)
			Log.d(TAG, "purchaseProduct");

		// The parameters are plain Objects; the casts throw ClassCastException for anything but a
		// String or null.
		InappPurchaseActivity.tid = (String) tid;

		if (callback == null) {
			Log.d(TAG, "callback is null");
		}

		listener = callback;

		current_pid = (String) productid;
		if (DEBUG)
			Log.d(TAG, "startActivity");

		// Starting from the application context rather than an activity requires
		// FLAG_ACTIVITY_NEW_TASK; the new instance reads the product and tid from these extras.
		Intent in = new Intent(UnityPlayer.currentActivity.getApplicationContext(),
				InappPurchaseActivity.class);
		in.putExtra("ITEM_ID", current_pid);
		in.putExtra("TID", InappPurchaseActivity.tid);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		UnityPlayer.currentActivity.getApplicationContext().startActivity(in);

		if (DEBUG)
			Log.d(TAG, "purchaseProduct");
	}

	public void setOnListener(PurchaseInfoCallback mCall) {
		if (DEBUG)
			Log.d(TAG, "setOnListener");
		listener = mCall;
	}

	public void init() {
		if (DEBUG)
			Log.d(TAG, "init");

	}

	/**
	 * Returns the four-key object as a string and replaces the jsonObject field on each call. A
	 * null argument leaves its key out, so a null signature yields no "signature".
	 */
	public String setJsonObject(String purchaseData, String dataSignature,
			String productid, String tid) {
		try {
			jsonObject = new JSONObject();
			jsonObject.put("purchaseData", purchaseData);
			jsonObject.put("signature", dataSignature);
			jsonObject.put("tid", tid);
			jsonObject.put("productId", productid);
		} catch (JSONException e) {

			e.printStackTrace();
		}

		if (DEBUG) {
			Log.d(TAG, "purchaseData:" + purchaseData);
			Log.d(TAG, "dataSignature:" + dataSignature);
			Log.d(TAG, "tid:" + tid);
			Log.d(TAG, "productid:" + productid);
			Log.d(TAG, "jsonSting:" + jsonObject.toString());
		}
		return jsonObject.toString();
	}

	/**
	 * Returns null when strJsonObj is null, is invalid JSON or lacks key. For example,
	 * {"productId":"agth_tier1"} with key productId gives agth_tier1.
	 */
	public String getValueJsonObjectString(String strJsonObj, String key) {
		String value = null;
		JSONObject jo;
		if (strJsonObj != null) {
			try {
				jo = new JSONObject(strJsonObj);

				if (DEBUG)
					Log.d(TAG, "getValueJsonObjectString");

				value = jo.getString(key);

				if (DEBUG)
					Log.d(TAG, "value is " + value + "  get by " + key);

			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

		return value;
	}

	/**
	 * Writes to the default SharedPreferences that InitialPayment also reads; commit writes
	 * synchronously and its result is ignored.
	 */
	public void save(String valueKey, String value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(valueKey, value);

		if (DEBUG)
			Log.d("save ", "valueKey ::" + valueKey + " value::" + value);

		edit.commit();

	}

	/**
	 * With the "" default used here, a product never saved reads as empty.
	 */
	public String read(String valueKey, String valueDefault) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		if (DEBUG)
			Log.d("read ", "valueKey ::" + valueKey + "value::"
					+ prefs.getString(valueKey, valueDefault));

		return prefs.getString(valueKey, valueDefault);

	}

}
