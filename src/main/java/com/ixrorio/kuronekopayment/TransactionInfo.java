package com.ixrorio.kuronekopayment;

/**
 * One purchase in progress: its transaction number, product, listener and, once the store has
 * answered, the verified purchase.
 */
class TransactionInfo {
	private final String seqNo;
	private final Product product;
	private final PurchaseListener listener;
	private BillingSecurity.VerifiedPurchase purchasedVP;

	TransactionInfo(String seqNo, Product product, PurchaseListener listener) {
		this.seqNo = seqNo;
		this.product = product;
		this.listener = listener;
	}

	String getSeqNo() {
		return seqNo;
	}

	Product getProduct() {
		return product;
	}

	PurchaseListener getListener() {
		return listener;
	}

	BillingSecurity.VerifiedPurchase getPurchasedVP() {
		return purchasedVP;
	}

	void setPurchasedVP(BillingSecurity.VerifiedPurchase purchasedVP) {
		this.purchasedVP = purchasedVP;
	}
}
