/*
 * Holds owned purchases by product id in insertion order, filled by IabHelper's inventory query; a
 * second purchase with the same product id replaces the first.
 */
package th.co.daldero.ag.android.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The purchases that the user owns, by product id.
 */
public class Inventory {
	private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	@Override
	public String toString() {
		return "Inventory: " + purchases.keySet();
	}
}
