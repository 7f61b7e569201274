package com.ixrorio.kuronekopayment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the store's signature on purchase data and reads the purchase it describes.
 */
public abstract class BillingSecurity {

	/**
	 * The state of a purchase, as the store's purchaseState number gives it.
	 */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/**
		 * 0 is PURCHASED, 1 CANCELED, 2 REFUNDED; any other number is taken as CANCELED.
		 */
		static PurchaseState valueOf(int state) {
			switch (state) {
			case 0:
				return PURCHASED;
			case 2:
				return REFUNDED;
			default:
				return CANCELED;
			}
		}
	}

	/**
	 * A purchase read from the store's signed data.
	 */
	public static class VerifiedPurchase {
		public PurchaseState purchaseState;
		public String orderId;
		public String productId;
		public String purchaseToken;
		public long purchaseTime;
		public String developerPayload;
		public String packageName;

		public VerifiedPurchase(PurchaseState purchaseState, String orderId, String productId,
				String purchaseToken, long purchaseTime, String developerPayload, String packageName) {
			this.purchaseState = purchaseState;
			this.orderId = orderId;
			this.productId = productId;
			this.purchaseToken = purchaseToken;
			this.purchaseTime = purchaseTime;
			this.developerPayload = developerPayload;
			this.packageName = packageName;
		}
	}

	/**
	 * @return {@code true} only when signature is the store's signature of signedData
	 */
	public abstract boolean verify(String signedData, String signature);

	/**
	 * Reads the store's purchase JSON. The signature is not checked here; see {@link #verify}.
	 * @throws JSONException when signedData is not a JSON object
	 */
	public static VerifiedPurchase verifyPurchase(String signedData) throws JSONException {
		JSONObject json = new JSONObject(signedData);
		return new VerifiedPurchase(PurchaseState.valueOf(json.optInt("purchaseState", 0)),
				json.optString("orderId", ""),
				json.optString("productId", ""),
				json.optString("purchaseToken", ""),
				json.optLong("purchaseTime", 0),
				json.optString("developerPayload", ""),
				json.optString("packageName", ""));
	}
}
