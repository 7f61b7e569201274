package com.ixrorio.kuronekopayment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * The SDK's side of the store's in-app billing service (version 3): set-up, SKU details, owned
 * purchases, buy intents and consumption.
 */
class KuronekoIabHelper {
	private static final String TAG = "KuronekoIabHelper";

	/** The store's own test products; QA mode buys the first. */
	static final String[] GOOGLE_TEST_ITEM_IDS = {
		"android.test.purchased", "android.test.canceled", "android.test.refunded", "android.test.item_unavailable"
	};

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	/** How long a call from a background thread waits for the service to connect. */
	private static final long CONNECT_WAIT_SECONDS = 10;

	interface OnIabSetupFinishedListener {
		void onIabSetupFinished(PaymentResult result);
	}

	/** The payment this helper serves; KuronekoPaymentActivity hands the store's answers to it. */
	final KuronekoPayment payment;
	private final Context context;
	private volatile IInAppBillingService service;
	private ServiceConnection connection;
	private CountDownLatch connected;
	private final List<OnIabSetupFinishedListener> setupListeners = new ArrayList<OnIabSetupFinishedListener>();
	private volatile boolean disposed;

	KuronekoIabHelper(Activity activity, KuronekoPayment payment) {
		this.context = activity.getApplicationContext();
		this.payment = payment;
	}

	/**
	 * Connects to the billing service and asks whether in-app billing is supported; the listener
	 * gets the answer on the main thread.
	 * @return {@code false} only when this helper has been disposed
	 */
	boolean startSetup(OnIabSetupFinishedListener listener) {
		if (disposed) {
			return false;
		}
		if (service != null) {
			reportSetup(listener);
			return true;
		}
		synchronized (setupListeners) {
			setupListeners.add(listener);
		}
		if (!bind()) {
			synchronized (setupListeners) {
				setupListeners.remove(listener);
			}
			listener.onIabSetupFinished(new PaymentResult(PaymentResult.Level.RESULT_BILLING_UNAVAILABLE));
		}
		return true;
	}

	private synchronized boolean bind() {
		if (connection != null) {
			return true;
		}
		final CountDownLatch latch = new CountDownLatch(1);
		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				latch.countDown();
				List<OnIabSetupFinishedListener> waiting;
				synchronized (setupListeners) {
					waiting = new ArrayList<OnIabSetupFinishedListener>(setupListeners);
					setupListeners.clear();
				}
				for (OnIabSetupFinishedListener listener : waiting) {
					reportSetup(listener);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		boolean bound = context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
		if (bound) {
			connection = conn;
			connected = latch;
		} else {
			KPayLog.d(TAG, "billing service not available");
		}
		return bound;
	}

	private void reportSetup(OnIabSetupFinishedListener listener) {
		IInAppBillingService s = service;
		PaymentResult result;
		if (s == null) {
			result = new PaymentResult(PaymentResult.Level.RESULT_BILLING_UNAVAILABLE);
		} else {
			try {
				result = new PaymentResult(PaymentResult.Level.valueOf(
						s.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP)));
			} catch (RemoteException e) {
				result = new PaymentResult(PaymentResult.Level.REMOTE_EXCEPTION);
				KuronekoErrorMessage errorMessage = new KuronekoErrorMessage();
				errorMessage.setException(e);
				result.setErrorMessage(errorMessage);
			}
		}
		listener.onIabSetupFinished(result);
	}

	/**
	 * The service, connecting first when needed. Off the main thread this waits for the
	 * connection; on it, it returns whatever is connected now.
	 */
	private IInAppBillingService service() {
		IInAppBillingService s = service;
		if (s != null || disposed || Looper.myLooper() == Looper.getMainLooper()) {
			return s;
		}
		CountDownLatch latch;
		synchronized (this) {
			bind();
			latch = connected;
		}
		if (latch != null) {
			try {
				latch.await(CONNECT_WAIT_SECONDS, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return service;
	}

	/**
	 * @return the product's store listing, or null when the store has none
	 */
	SkuDetails querySkuDetails(String productId) throws RemoteException, JSONException {
		IInAppBillingService s = service();
		if (s == null) {
			return null;
		}
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(productId);
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", ids);
		Bundle details = s.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
		if (getResponseCode(details) != 0) {
			return null;
		}
		ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
		if (list != null) {
			for (String json : list) {
				SkuDetails sku = new SkuDetails(json);
				if (productId.equals(sku.getProductId())) {
					return sku;
				}
			}
		}
		return null;
	}

	/**
	 * @return the purchase data (store JSON) of every owned, unconsumed product
	 * @throws RemoteException when the service is not connected or the call fails
	 */
	ArrayList<String> queryPurchases() throws RemoteException {
		IInAppBillingService s = service();
		if (s == null) {
			throw new RemoteException("billing service not connected");
		}
		ArrayList<String> purchases = new ArrayList<String>();
		String continuationToken = null;
		do {
			Bundle owned = s.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			if (getResponseCode(owned) != 0) {
				break;
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			if (data != null) {
				purchases.addAll(data);
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuationToken != null && continuationToken.length() > 0);
		return purchases;
	}

	/**
	 * @return {@code true} when the store consumed the purchase
	 */
	boolean consume(String productId, String purchaseToken) {
		IInAppBillingService s = service();
		if (s == null || purchaseToken == null || purchaseToken.length() == 0) {
			return false;
		}
		try {
			int response = s.consumePurchase(API_VERSION, context.getPackageName(), purchaseToken);
			KPayLog.d(TAG, "consume " + productId + ": " + response);
			return response == 0;
		} catch (RemoteException e) {
			KPayLog.d(TAG, "consume " + productId + ": " + e);
			return false;
		}
	}

	/**
	 * The store's buy intent for the product, with the developer payload it is to carry.
	 */
	Bundle getBuyIntent(String productId, String devPayload) throws RemoteException {
		IInAppBillingService s = service;
		if (s == null) {
			throw new RemoteException("billing service not connected");
		}
		return s.getBuyIntent(API_VERSION, context.getPackageName(), productId, ITEM_TYPE_INAPP, devPayload);
	}

	/** The store's RESPONSE_CODE (an Integer, or a Long from some store versions); absent means 0. */
	static int getResponseCode(Bundle bundle) {
		if (bundle == null) {
			return BILLING_RESPONSE_RESULT_ERROR;
		}
		Object code = bundle.get(RESPONSE_CODE);
		if (code == null) {
			return 0;
		}
		if (code instanceof Number) {
			return ((Number) code).intValue();
		}
		return BILLING_RESPONSE_RESULT_ERROR;
	}

	/** Unbinds from the service; the helper is not used again. */
	synchronized void dispose() {
		disposed = true;
		if (connection != null) {
			context.unbindService(connection);
			connection = null;
		}
		service = null;
		synchronized (setupListeners) {
			setupListeners.clear();
		}
	}
}
