// A stand-in for the store's in-app billing service (com.android.vending's InAppBillingService),
// which is not on this device. The host's part installs it as package com.android.vending,
// answering the intent "com.android.vending.billing.InAppBillingService.BIND".
// It answers UNPAID: billing supported; SKU details for every SKU asked for; buy requests refused
// (ITEM_UNAVAILABLE, so nothing is bought); no owned purchases; consuming what is not owned refused.
// Only a test may set paid: then a buy request returns a buy intent and the item is owned.
package standin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService extends Service {

	/** The action of the store's purchase screen in the buy intents this service gives. */
	public static final String BUY_ACTION = "standin.BillingService.BUY";

	/** Only a test may set this. While false nothing is bought. */
	public static volatile boolean paid = false;

	/** The requests the app made, in order ("getBuyIntent item1", "getPurchases", ...), for a test to read. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private static final int OK = 0;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_UNAVAILABLE = 4;
	private static final int DEVELOPER_ERROR = 5;
	private static final int ERROR = 6;
	private static final int ITEM_ALREADY_OWNED = 7;
	private static final int ITEM_NOT_OWNED = 8;

	/** Owned purchases by token: { sku, purchase JSON, signature }. */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	/** The stand-in store's own signing key, made at the first paid purchase. */
	private KeyPair storeKey;
	private int orders = 0;

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			calls.add("isBillingSupported");
			return (apiVersion >= 3 && "inapp".equals(type)) ? OK : BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle answer = new Bundle();
			ArrayList<String> skus = (skusBundle == null) ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
			if (skus == null) {
				answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
				return answer;
			}
			ArrayList<String> details = new ArrayList<String>();
			try {
				for (String sku : skus) {
					calls.add("getSkuDetails " + sku);
					details.add(new JSONObject().put("productId", sku).put("price", "¥0")
							.put("price_currency_code", "JPY").toString());
				}
			} catch (JSONException e) {
				answer.putInt("RESPONSE_CODE", ERROR);
				return answer;
			}
			answer.putInt("RESPONSE_CODE", OK);
			answer.putStringArrayList("DETAILS_LIST", details);
			return answer;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			calls.add("getBuyIntent " + sku);
			Bundle answer = new Bundle();
			if (!paid) {
				answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
				return answer;
			}
			synchronized (owned) {
				for (String[] purchase : owned.values()) {
					if (purchase[0].equals(sku)) {
						answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
						return answer;
					}
				}
				try {
					String token = UUID.randomUUID().toString();
					String json = new JSONObject().put("orderId", "standin." + (++orders))
							.put("packageName", packageName).put("productId", sku)
							.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
							.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
					String signature = sign(json);
					owned.put(token, new String[] { sku, json, signature });
					Intent screen = new Intent(BUY_ACTION).putExtra("RESPONSE_CODE", OK)
							.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
					answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, orders, screen,
							PendingIntent.FLAG_IMMUTABLE));
					answer.putInt("RESPONSE_CODE", OK);
				} catch (JSONException | GeneralSecurityException e) {
					answer.putInt("RESPONSE_CODE", ERROR);
				}
			}
			return answer;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			calls.add("getPurchases");
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			synchronized (owned) {
				for (String[] purchase : owned.values()) {
					data.add(purchase[1]);
					signatures.add(purchase[2]);
				}
			}
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", OK);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			calls.add("consumePurchase");
			synchronized (owned) {
				return (owned.remove(purchaseToken) != null) ? OK : ITEM_NOT_OWNED;
			}
		}
	};

	/** SHA1withRSA signature of the purchase JSON with the stand-in store's own key, in Base64. */
	private String sign(String json) throws GeneralSecurityException {
		if (storeKey == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			storeKey = generator.generateKeyPair();
		}
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(storeKey.getPrivate());
		signature.update(json.getBytes());
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
