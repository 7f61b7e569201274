package jp.co.drabenix.vegefru.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON, unchanged, and the store's signature of it.
 */
public class Purchase {
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String token;
	
	/** Throws when the JSON can't be read or names no product. */
	Purchase(String originalJson, String signature) throws JSONException {
		JSONObject json = new JSONObject(originalJson);
		this.originalJson = originalJson;
		this.signature = signature;
		this.sku = json.getString("productId");
		this.token = json.optString("purchaseToken");
	}
	
	public String getSku() {
		return sku;
	}
	
	public String getOriginalJson() {
		return originalJson;
	}
	
	public String getSignature() {
		return signature;
	}
	
	/** The token the store consumes the purchase by; empty when the JSON has none. */
	String getToken() {
		return token;
	}
}
