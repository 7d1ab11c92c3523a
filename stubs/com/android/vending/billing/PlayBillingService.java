// Stand-in for Google Play's billing service (a billing service is not rebuilt here). It answers
// unpaid: "inapp" is supported, it owns nothing, and its purchase screen answers as a user who did
// not pay. Only a test's own call (own, letPurchasesComplete) makes it own a product or lets a
// purchase complete.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayBillingService extends IInAppBillingService.Stub {

    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    public static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
    public static final int RESPONSE_ITEM_NOT_OWNED = 8;

    private final Context context;
    /** Owned purchases by product id: purchase data, signature, token. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private boolean purchasesComplete;

    public PlayBillingService(Context context) {
        this.context = context;
    }

    /** A test's own call: the product is owned, as if bought earlier. */
    public synchronized void own(String sku) {
        record(sku, "");
    }

    /** A test's own call: from now on the purchase screen answers as a user who paid. */
    public synchronized void letPurchasesComplete() {
        purchasesComplete = true;
    }

    /** Plays the purchase screen that a buy intent opened: fills data, returns the activity result code. */
    public synchronized int playPurchaseScreen(Intent screen, Intent data) {
        if (!purchasesComplete) {
            data.putExtra("RESPONSE_CODE", RESPONSE_USER_CANCELED);
            return Activity.RESULT_CANCELED;
        }
        String[] purchase = record(screen.getStringExtra("sku"), screen.getStringExtra("developerPayload"));
        data.putExtra("RESPONSE_CODE", RESPONSE_OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchase[0]);
        data.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
        return Activity.RESULT_OK;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", RESPONSE_ITEM_ALREADY_OWNED);
            return answer;
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        answer.putInt("RESPONSE_CODE", RESPONSE_OK);
        answer.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            skus.add(purchase.getKey());
            data.add(purchase.getValue()[0]);
            signatures.add(purchase.getValue()[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESPONSE_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<String[]> it = owned.values().iterator(); it.hasNext(); ) {
            if (it.next()[2].equals(purchaseToken)) {
                it.remove();
                return RESPONSE_OK;
            }
        }
        return RESPONSE_ITEM_NOT_OWNED;
    }

    private String[] record(String sku, String developerPayload) {
        String token = UUID.randomUUID().toString();
        try {
            String data = new JSONObject().put("productId", sku).put("developerPayload", developerPayload)
                    .put("purchaseToken", token).put("purchaseTime", System.currentTimeMillis()).toString();
            String signature = Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            String[] purchase = {data, signature, token};
            owned.put(sku, purchase);
            return purchase;
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
