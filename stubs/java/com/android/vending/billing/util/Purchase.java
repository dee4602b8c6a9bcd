// Stand-in for the billing helper's purchase: the JSON purchase data of the billing service.
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	final String sku;
	final String token;
	final String developerPayload;

	public Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.sku = o.getString("productId");
		this.token = o.getString("purchaseToken");
		this.developerPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
