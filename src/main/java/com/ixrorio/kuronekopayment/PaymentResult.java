package com.ixrorio.kuronekopayment;

/**
 * The outcome of a purchase request, passed to {@link PurchaseListener#onPurchase(String, PaymentResult)}.
 */
public class PaymentResult {

	public enum Level {
		/** Store response 0: success */
		RESULT_OK,
		/** Store response 1: the user cancelled */
		RESULT_USER_CANCELED,
		/** Store response 2: the network is down */
		RESULT_SERVICE_UNAVAILABLE,
		/** Store response 3: billing API version not supported */
		RESULT_BILLING_UNAVAILABLE,
		/** Store response 4: the product can't be bought */
		RESULT_ITEM_UNAVAILABLE,
		/** Store response 5: bad arguments to the store */
		RESULT_DEVELOPER_ERROR,
		/** Store response 6 and any other: a fatal error */
		RESULT_ERROR,
		/** The device has no usable in-app billing */
		BILLING_UNSUPPORTED,
		/** The billing service call failed */
		REMOTE_EXCEPTION,
		/** The payment server gave no transaction number */
		GET_TRANSACTION_ID_ERROR,
		/** The purchase data failed the signature check */
		SIGNATURE_VERIFICATION_ERROR,
		/** The payment server did not deliver the item */
		DELIVER_ITEM_ERROR;

		/**
		 * The level for a store response code; codes without their own level give RESULT_ERROR.
		 */
		public static Level valueOf(int responseCode) {
			switch (responseCode) {
			case 0:
				return RESULT_OK;
			case 1:
				return RESULT_USER_CANCELED;
			case 2:
				return RESULT_SERVICE_UNAVAILABLE;
			case 3:
				return RESULT_BILLING_UNAVAILABLE;
			case 4:
				return RESULT_ITEM_UNAVAILABLE;
			case 5:
				return RESULT_DEVELOPER_ERROR;
			default:
				return RESULT_ERROR;
			}
		}
	}

	private final Level level;
	private KuronekoErrorMessage errorMessage;
	private BillingSecurity.VerifiedPurchase verifiedPurchase;
	private String gameServerResponseContent;

	public PaymentResult(Level level) {
		this.level = level;
	}

	public Level getLevel() {
		return level;
	}

	public KuronekoErrorMessage getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(KuronekoErrorMessage errorMessage) {
		this.errorMessage = errorMessage;
	}

	public BillingSecurity.VerifiedPurchase getVerifiedPurchase() {
		return verifiedPurchase;
	}

	public void setVerifiedPurchase(BillingSecurity.VerifiedPurchase verifiedPurchase) {
		this.verifiedPurchase = verifiedPurchase;
	}

	/**
	 * The game server's answer for a delivered item, empty or null when there is none.
	 */
	public String getGameServerResponseContent() {
		return gameServerResponseContent;
	}

	public void setGameServerResponseContent(String gameServerResponseContent) {
		this.gameServerResponseContent = gameServerResponseContent;
	}
}
