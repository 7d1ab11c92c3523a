/*
 * Lists which of seven fixed products the user already owns and reports them through the static
 * initCallback. onCreate sets up an IabHelper and, once setup succeeds, queries the store
 * inventory. mGotInventoryListener then builds a JSON array pairing each owned purchase with the
 * tid that InappPurchaseActivity saved under its product ID in default SharedPreferences. Finally
 * it calls initCallback and finishes.
 */
package th.co.daldero.ag.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import th.co.daldero.ag.android.util.IabHelper;
import th.co.daldero.ag.android.util.IabResult;
import th.co.daldero.ag.android.util.Inventory;

public class InitialPayment extends Activity {
	IabHelper mHelper;

	private static final String TAG = "InitialPayment";

	/**
	 * Called without a null check, so it must be assigned before the inventory query completes.
	 */
	protected static PurchaseInfoCallback initCallback;

	/* Product SKU for Inapp Usage */

	private ArrayList<String> skuList;
	JSONObject jsonObject = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (InappPurchaseActivity.DEBUG)
			Log.d(TAG, "creating IAB helper1.");

		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);

		if (InappPurchaseActivity.DEBUG)
			Log.d(TAG, "startSetup IAB helper1.");

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {

				if (InappPurchaseActivity.DEBUG) {
					Log.d(TAG,
							"Problem setting up In-app Billing ...."
									+ "response::" + result.getResponse()
									+ "message :: " + result.getMessage());
				}

				// A setup failure is only logged: initCallback is not called and the activity
				// stays open.
				if (!result.isSuccess()) {

					if (InappPurchaseActivity.DEBUG)
						Log.d(TAG, "Problem setting up In-app Billing: "
								+ result);

				} else {
					if (InappPurchaseActivity.DEBUG)
						Log.d(TAG, "onCreate purchaseItem");

					try {
						// The query runs only when setup is done and no other helper operation is
						// in progress; otherwise no callback ever follows.
						if (mHelper.isSetupDone() && !mHelper.isAsyncInProgress()) {

							if (InappPurchaseActivity.DEBUG)
								Log.d(TAG,
										"onCreate queryInventoryAsync(mGotInventoryListener)");
							mHelper.queryInventoryAsync(mGotInventoryListener);

						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		});

	}

	/**
	 * Lets the helper see the result first, then only logs the purchase extras. 10001 matches the
	 * request code InappPurchaseActivity uses for purchases.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			if (InappPurchaseActivity.DEBUG)
				Log.d(TAG, "onActivityResult requestCode:" + requestCode
						+ ",resultCode:" + resultCode + ",data:" + data);
		}
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...

			super.onActivityResult(requestCode, resultCode, data);
		}

		if (resultCode == RESULT_OK && requestCode == 10001) {

			String purchaseData = data.getStringExtra(InappPurchaseActivity.RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(InappPurchaseActivity.RESPONSE_INAPP_SIGNATURE);
			if (InappPurchaseActivity.DEBUG)
				Log.d(TAG, "onActivityResult requestCode:" + requestCode
						+ ",purchaseData:" + purchaseData + ",dataSignature:"
						+ dataSignature);

		}

	}

	/**
	 * callback when the inventory query finished
	 */
	public IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// A failed query is only logged, with no callback and no finish. On success the seven tier
		// SKUs are checked in order. Owning tier2 and tier5, for example, yields an array with two
		// objects in that order. With nothing owned, "Owned items is 0" is passed as the data
		// argument while the error stays empty.
		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			String productid = "";
			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isFailure()) {

				if (InappPurchaseActivity.DEBUG)
					Log.d(TAG, "result isFailure "
							+ "Response:" + result.getResponse() + "Message:"
							+ result.getMessage());
			} else {

				if (result.isSuccess()) {

					if (InappPurchaseActivity.DEBUG)
						Log.d(TAG, "result   "
								+ "Response:" + result.getResponse()
								+ "Message:" + result.getMessage());
					if (InappPurchaseActivity.DEBUG)
						Log.d(TAG, "result   " + "inventory:"
								+ inventory.getPurchase(productid)
								+ "Message:" + result.getMessage());

					skuList = new ArrayList<String>();
					// Add items that owned
					if (inventory.hasPurchase("agth_tier1")) {
						skuList.add("agth_tier1");
					}
					if (inventory.hasPurchase("agth_tier2")) {
						skuList.add("agth_tier2");
					}
					if (inventory.hasPurchase("agth_tier3")) {
						skuList.add("agth_tier3");
					}
					if (inventory.hasPurchase("agth_tier4")) {
						skuList.add("agth_tier4");
					}
					if (inventory.hasPurchase("agth_tier5")) {
						skuList.add("agth_tier5");
					}
					if (inventory.hasPurchase("agth_tier6")) {
						skuList.add("agth_tier6");
					}
					if (inventory.hasPurchase("agth_tier7")) {
						skuList.add("agth_tier7");
					}

					if (InappPurchaseActivity.DEBUG)
						Log.d(TAG, "result skuList:" + skuList);

					if (skuList.size() != 0) {
						// Build a json array of owned purchases and pass it to the callback
						JSONArray jsArray = new JSONArray();
						for (int i = 0; i < skuList.size(); i++) {

							// Each object carries the product's original purchase JSON, its
							// signature and the tid read under its SKU, which is empty if
							// InappPurchaseActivity never saved one. JSONArray.put keeps the
							// JSONObject itself, so the array holds nested objects rather than
							// strings.
							jsArray.put(setJsonObject(
									skuList.get(i),
									inventory.getPurchase(skuList.get(i))
											.getOriginalJson(),
									inventory.getPurchase(skuList.get(i))
											.getSignature(),
									read(skuList.get(i), "")));

							if (InappPurchaseActivity.DEBUG)
								Log
										.d(
												TAG,
												"initial payment get tid after purchase ::"
														+ read(skuList.get(i),
																""));

							if (InappPurchaseActivity.DEBUG)
								Log
										.d(TAG,
												" json getOriginalJson ::"
														+ inventory.getPurchase(
																skuList.get(i))
																.getOriginalJson());
						}

						if (InappPurchaseActivity.DEBUG)
							Log.d(TAG, "result json: jsArray" + jsArray.toString());

						initCallback.InfoCallback(jsArray.toString(), "");
						finish();
					} else {
						initCallback.InfoCallback("Owned items is 0", "");
						finish();
					}

				}
			}

		}

	};

	/**
	 * Same lookup as in InappPurchaseActivity: returns null for null input, invalid JSON or a
	 * missing key.
	 */
	public String getValueJsonObjectString(String strJsonObj, String key) {
		String value = null;
		JSONObject jo;
		if (strJsonObj != null) {
			try {
				jo = new JSONObject(strJsonObj);

				if (InappPurchaseActivity.DEBUG)
					Log.d(TAG, "getValueJsonObjectString");

				value = jo.getString(key);

				if (InappPurchaseActivity.DEBUG)
					Log.d(TAG, "value is " + value + "  get by " + key);

			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

		return value;
	}

	/**
	 * The argument order differs from InappPurchaseActivity.setJsonObject, since productid comes
	 * first here. Returns the object itself, and a null argument leaves its key out.
	 */
	public JSONObject setJsonObject(String productid, String purchaseData,
			String dataSignature, String tid) {
		try {
			jsonObject = new JSONObject();
			jsonObject.put("purchaseData", purchaseData);
			jsonObject.put("signature", dataSignature);
			jsonObject.put("tid", tid);
			jsonObject.put("productId", productid);
		} catch (JSONException e) {

			e.printStackTrace();
		}

		if (InappPurchaseActivity.DEBUG) {
			Log.d(TAG, "purchaseData:" + purchaseData);
			Log.d(TAG, "dataSignature:" + dataSignature);
			Log.d(TAG, "tid:" + tid);
			Log.d(TAG, "productid:" + productid);
			Log.d(TAG, "jsonSting:" + jsonObject.toString());
		}
		return jsonObject;
	}

	/**
	 * Reads the same default SharedPreferences that InappPurchaseActivity.save writes, keyed by
	 * product ID.
	 */
	public String read(String valueKey, String valueDefault) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		if (InappPurchaseActivity.DEBUG)
			Log.d("read ", "valueKey ::" + valueKey + "value::"
					+ prefs.getString(valueKey, valueDefault));

		return prefs.getString(valueKey, valueDefault);

	}

}
