/*
 * Parses the purchase JSON once at construction and keeps the raw text and signature beside the
 * product id and token read from it.
 */
package th.co.daldero.ag.android.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as Google Play reports it: the purchase JSON and its signature.
 */
public class Purchase {
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String token;

	public Purchase(String originalJson, String signature) throws JSONException {
		// Malformed JSON throws JSONException here, before any field is set; IabHelper turns it
		// into a bad-response result.
		JSONObject json = new JSONObject(originalJson);
		this.originalJson = originalJson;
		this.signature = signature;
		// optString gives an empty string instead of an exception when productId or purchaseToken
		// is absent.
		this.sku = json.optString("productId");
		this.token = json.optString("purchaseToken");
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "Purchase: " + originalJson;
	}
}
