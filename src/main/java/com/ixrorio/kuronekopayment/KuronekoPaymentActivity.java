package com.ixrorio.kuronekopayment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

/**
 * Runs the store's buy intent for the product and developer payload it is started with, then
 * closes and hands the store's answer to {@link KuronekoPayment}.
 */
public class KuronekoPaymentActivity extends Activity {
	private static final String TAG = "KuronekoPaymentActivity";
	private static final int REQUEST_PURCHASE = 10010;

	private String productId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		productId = getIntent().getStringExtra("com.ixrorio.kuronekopayment.productid");
		if (savedInstanceState != null) {
			// Re-created while the store's screen is up; its result comes to onActivityResult.
			return;
		}
		String payload = getIntent().getStringExtra("com.ixrorio.kuronekopayment.payload");

		KuronekoIabHelper helper = KuronekoPayment.getIabHelper();
		if (helper == null) {
			finish();
			return;
		}
		KuronekoPayment payment = helper.payment;
		try {
			Bundle buyIntent = helper.getBuyIntent(productId, payload);
			int response = KuronekoIabHelper.getResponseCode(buyIntent);
			PendingIntent pendingIntent = buyIntent.getParcelable(KuronekoIabHelper.RESPONSE_BUY_INTENT);
			if (response != 0 || pendingIntent == null) {
				KPayLog.d(TAG, "buy intent refused: " + response);
				finish();
				payment.handlePurchaseResult(response != 0 ? response : KuronekoIabHelper.BILLING_RESPONSE_RESULT_ERROR);
				return;
			}
			startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
		} catch (RemoteException e) {
			finish();
			payment.handlePurchaseResult(e);
		} catch (IntentSender.SendIntentException e) {
			finish();
			payment.handlePurchaseResult(KuronekoIabHelper.BILLING_RESPONSE_RESULT_ERROR);
		}
	}

	/**
	 * A purchase goes to the signature check and delivery; a cancel consumes any copy of the item
	 * the store still holds for this transaction and reports the cancel; other answers are
	 * reported with the store's code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PURCHASE) {
			return;
		}
		finish();
		KuronekoIabHelper helper = KuronekoPayment.getIabHelper();
		if (helper == null) {
			return;
		}
		KuronekoPayment payment = helper.payment;
		int response = data == null ? 0 : KuronekoIabHelper.getResponseCode(data.getExtras());
		if (resultCode == RESULT_OK && response == 0) {
			String purchaseData = data == null ? null : data.getStringExtra(KuronekoIabHelper.RESPONSE_INAPP_PURCHASE_DATA);
			String signature = data == null ? null : data.getStringExtra(KuronekoIabHelper.RESPONSE_INAPP_SIGNATURE);
			if (purchaseData == null) {
				payment.handlePurchaseResult(KuronekoIabHelper.BILLING_RESPONSE_RESULT_ERROR);
			} else {
				payment.handlePurchaseState(purchaseData, signature);
			}
		} else if (resultCode == RESULT_OK) {
			payment.handlePurchaseResult(response);
		} else if (resultCode == RESULT_CANCELED) {
			payment.handlePurchaseResultItemOwned();
		} else {
			payment.handlePurchaseResult(KuronekoIabHelper.BILLING_RESPONSE_RESULT_ERROR);
		}
	}
}
