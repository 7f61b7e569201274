package com.ixrorio.kuronekopayment;

/**
 * Receives the outcome of {@link KuronekoPayment#requestPurchase(Product, String, PurchaseListener)}.
 */
public interface PurchaseListener {
	/**
	 * @param seqNo The transaction number, empty when none was issued
	 * @param result The result of the purchase
	 */
	void onPurchase(String seqNo, PaymentResult result);
}
