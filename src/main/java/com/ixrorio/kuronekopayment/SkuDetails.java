package com.ixrorio.kuronekopayment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's listing in the store, read from one entry of the store's SKU details.
 */
class SkuDetails {
	private final String productId;
	private final String price;
	private final String currencyCode;

	SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		productId = o.optString("productId");
		price = o.optString("price");
		currencyCode = o.optString("price_currency_code");
	}

	String getProductId() {
		return productId;
	}

	String getPrice() {
		return price;
	}

	String getCurrencyCode() {
		return currencyCode;
	}
}
