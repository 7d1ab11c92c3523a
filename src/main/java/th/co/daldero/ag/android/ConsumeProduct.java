/*
 * Activity that consumes an owned in-app product whose id arrives in the ITEM_ID extra. onCreate
 * starts asynchronous billing setup, setup success triggers an inventory query, and the inventory
 * listener either consumes the purchase or, when it is not owned, clears the product's stored
 * data. Results go back through the static consumeCallback, set by AppIndex.consumable or
 * setOnListener before launch, as a message and error pair, after which the activity finishes
 * itself. Stored state lives in two places: a preferences file named after the product id, which
 * is wiped whole, and an entry keyed by the product id in the default preferences. onDestroy
 * disposes the helper and nulls it, which the listeners check before doing any work.
 */
package th.co.daldero.ag.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import th.co.daldero.ag.android.util.IabHelper;
import th.co.daldero.ag.android.util.IabResult;
import th.co.daldero.ag.android.util.Inventory;
import th.co.daldero.ag.android.util.Purchase;

public class ConsumeProduct extends Activity {

	private static final String TAG = "ConsumeProduct";

	JSONObject jsonObject = null;
	IabHelper mHelper;
	/**
	 * Static and shared with both listeners; each new instance overwrites it in onCreate, so
	 * concurrent instances would see the latest product id.
	 */
	private static String ITEM_ID;

	protected static String tid;
	
	Activity activity;
	
	protected static String current_pid;

	/**
	 * The listeners call InfoCallback on this without a null check, so it must be set before the
	 * activity is started.
	 */
	protected static PurchaseInfoCallback consumeCallback;
	
	IInAppBillingService mService = null;
	
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	private static final int RC_REQUEST = 10001;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ITEM_ID = getIntent().getStringExtra("ITEM_ID");
		
		if(InappPurchaseActivity.DEBUG) Log.d(TAG,"ITEM_ID::"+ITEM_ID);
		
		// Called only for its log line of the stored value; the returned string is not kept.
		read(ITEM_ID, "");

		if(InappPurchaseActivity.DEBUG) Log.d(TAG, "creating IAB helper1.");
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		
		
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		
		if(InappPurchaseActivity.DEBUG) Log.d(TAG, "startSetup IAB helper1.");
		// Setup completes asynchronously; on failure the listener logs and returns without
		// querying inventory.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					if(InappPurchaseActivity.DEBUG)
						Log.d(TAG, "Problem setting up In-app Billing: "
								+ result);
					return;

				}

				
				
				if(InappPurchaseActivity.DEBUG) Log.d(TAG, "Setup successful. Querying inventory.");
				
				
				try {

					// queryInventoryAsync throws IabAsyncInProgressException when another async
					// helper operation is running; that case is only printed.
					mHelper.queryInventoryAsync(mGotInventoryListener);

				} catch (IabHelper.IabAsyncInProgressException e) {
					e.printStackTrace();
				}


			}


		});
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Pass on the activity result to the helper for handling
		
		
		if(data != null){
			if(InappPurchaseActivity.DEBUG) Log.d(TAG, "onActivityResult requestCode:" + requestCode + ",resultCode:"
				+ resultCode + ",data:" + data);
		}
		
		
			// The helper gets the first chance at every result; only results it does not handle
			// fall through to the default activity handling.
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {

				// not handled, so handle it ourselves (here's where you'd
				// perform any handling of activity results not related to in-app
				// billing...
				super.onActivityResult(requestCode, resultCode, data);

				if(mHelper == null) {
					if(InappPurchaseActivity.DEBUG)
						Log.d(TAG, "onActivityResult mHelper null");
					
					consumeCallback.InfoCallback("", "Error");
					activity.finish();
				}
			} 
	}

	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy() {
		super.onDestroy();

		if(InappPurchaseActivity.DEBUG)
			Log.d(TAG,"onDestroy." );

		if(InappPurchaseActivity.DEBUG)
			Log.d(TAG, "Destroying helper.");
		// Nulling the helper after disposal makes late listener calls return early at the mHelper
		// null check.
		if (mHelper != null) {
			mHelper.disposeWhenFinished();
			mHelper = null;
		}
	}

	/**
	 * Replaces the shared static callback, affecting any instance that reports afterwards.
	 */
	public void setOnListener(PurchaseInfoCallback mCall) {

		if (InappPurchaseActivity.DEBUG)
			Log.d(TAG,"setOnListener");
		consumeCallback = mCall;
	}

	public void init() {
		if(InappPurchaseActivity.DEBUG)
			Log.d(TAG,"init");
	}

	/**
	 * Builds a JSON object with keys purchaseData, signature, tid and productId and returns its
	 * text; a JSONException is only printed and whatever was added so far is returned.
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
		if(InappPurchaseActivity.DEBUG)
			Log.d(TAG,"jsonSting"+jsonObject.toString());
		return jsonObject.toString();
	}

	/**
	 * Returns the string under key, or null when the input is not valid JSON or the key is
	 * missing, since getString throws JSONException for an absent key; for example, key "tid" on
	 * {"tid":"t1"} gives "t1", while key "x" gives null.
	 */
	public String getValueJsonObjectString(String strJsonObj, String key) {

		JSONObject jo;
		String value = null;

		try {
			jo = new JSONObject(strJsonObj);
			if(InappPurchaseActivity.DEBUG)
				Log.d(TAG,"getValueJsonObjectString");
			value = jo.getString(key);
			if(InappPurchaseActivity.DEBUG)
				Log.d(TAG, "value is " + value + "  get by " + key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return value;
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {

			if(InappPurchaseActivity.DEBUG)
				Log.d(TAG, "Response1:" + result.getResponse() + "Message:"
			+ result.getMessage() + "issucess:" + result.isSuccess()
			+ "isfaiure:" + result.isFailure());

			// A null helper means onDestroy already ran, so the result is ignored.
			if (mHelper == null)
				return;

			// A failed query reports an error and finishes; isSuccess is then false, so the block
			// below is skipped.
			if (result.isFailure()) {
				// handle error
				if(InappPurchaseActivity.DEBUG)
				Log.d(TAG,
						"result isFailure Response2:" + result.getResponse()
						+ "Message:" + result.getMessage());
				consumeCallback.InfoCallback("", "error not own item");
				ConsumeProduct.this.finish();
			}

			if (result.isSuccess()) {
				if(inventory.hasPurchase(ITEM_ID)){

					try {
						if(InappPurchaseActivity.DEBUG)
							Log.d(TAG,
									"my inventory" + inventory.hasPurchase(ITEM_ID));

						if(InappPurchaseActivity.DEBUG)
							Log.d(TAG, "Query inventory finished. consume product. response" + result.getResponse() + "product id:" + ITEM_ID);
						// consume:

						if(InappPurchaseActivity.DEBUG)
							Log.d(TAG, "Consuming.");
						// Exceptions from starting the consume are only printed.
						mHelper.consumeAsync(inventory.getPurchase(ITEM_ID),
								mConsumeFinishedListener);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					
					// clear shared pref 
					
					if(InappPurchaseActivity.DEBUG)
						Log.d(TAG,"not owned item.");
					
					// Not owned: wipes the whole preferences file named after the product id,
					// which is separate from the default preferences used by read and save.
					SharedPreferences clear = getSharedPreferences(ITEM_ID, MODE_PRIVATE);
					
					SharedPreferences.Editor editclear = clear.edit();
					
					editclear.clear();
					
					editclear.commit();
					
					
					if(InappPurchaseActivity.DEBUG)
						Log.d(TAG,"consumeproduct  check clear sharedpreferences name ."
							+ read(ITEM_ID, ""));

					// Callback arguments are message then error; an empty error string marks
					// success, so here ("Owned items 0", "").
					consumeCallback.InfoCallback("Owned items 0" , "");
					ConsumeProduct.this.finish();
				}
			}

		}
	};

	public IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if(InappPurchaseActivity.DEBUG)
				Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: "
					+ result);

			if (result.isSuccess()) {
				if(InappPurchaseActivity.DEBUG){
					Log.d(TAG, "result " + result.getMessage());
					Log.d(TAG, "purchase  consume item message :::" + result.getMessage());
	
					Log.d(TAG, "purchase  consume item message  check clear :::" + read(ITEM_ID, "0"));
				}
				// Success wipes the per-product file, then stores "" under the product id in the
				// default preferences, so read(ITEM_ID, "0") afterwards returns "" rather than
				// "0".
				SharedPreferences clear = getSharedPreferences(ITEM_ID, MODE_PRIVATE);
				
				SharedPreferences.Editor editclear = clear.edit();
				
				editclear.clear();
				
				editclear.commit();
				
				save(ITEM_ID, "");
				
				if(InappPurchaseActivity.DEBUG){
				
					Log.d(TAG, "purchase  consume item message after chk clear:::" + read(ITEM_ID, "0"));
				}
				// Reports ("consume ok", "") on success, while the failure branch reports ("",
				// "consume error").
				consumeCallback.InfoCallback("consume ok", "");

				ConsumeProduct.this.finish();
			} else {
				// handle error
				consumeCallback.InfoCallback("",
						"consume error");
				ConsumeProduct.this.finish();
			}
			if(InappPurchaseActivity.DEBUG)
				Log.d(TAG, "End consumption flow.");
		}

	};



	/**
	 * commit writes synchronously, so a read right after sees the new value; the log uses the same
	 * "read " tag as read.
	 */
	public void save(String valueKey, String value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(valueKey, value);
		Log.d("read ","valueKey ::"+valueKey + " value::"+value);
		edit.commit();
	}

	/**
	 * Returns valueDefault only when the key is absent: read("p1", "0") gives "0" before any save
	 * and "" after a successful consume.
	 */
	public String read(String valueKey, String valueDefault) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		Log.d("read ","valueKey ::"+valueKey + "  value::"+prefs.getString(valueKey, valueDefault));
		return prefs.getString(valueKey, valueDefault);
	}
	
	/**
	 * Wipes the preferences file named by the static ITEM_ID, not by valueKey, then returns the
	 * default-preferences value for valueKey, which that wipe does not touch.
	 */
	public String clear(String valueKey, String valueDefault) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		SharedPreferences clear = getSharedPreferences(ITEM_ID, MODE_PRIVATE);
		
		SharedPreferences.Editor editclear = clear.edit();
		
		editclear.clear();
		
		editclear.commit();
		
		Log.d("read ","valueKey ::"+valueKey + "  value::"+prefs.getString(valueKey, valueDefault));
		return prefs.getString(valueKey, valueDefault);
	}

}
