// Stand-in for the billing helper's inventory: the purchases owned, by SKU.
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	final Map<String, Purchase> purchases = new HashMap<>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
