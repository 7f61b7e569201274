package com.ixrorio.kuronekopayment;

/**
 * The developer payload sent to the store holds the transaction number and the game's payload:
 * {@code seqNo + ":" + payload}. A transaction number never holds the separator, so the first one
 * splits the two.
 */
final class BillingServiceUtils {
	private static final String SEPARATOR = ":";

	private BillingServiceUtils() {
	}

	static String composeDevPayload(String seqNo, String payload) {
		return seqNo + SEPARATOR + (payload == null ? "" : payload);
	}

	/**
	 * @return the transaction number, or "" when the text is not a composed payload
	 */
	static String getSeqNoFromDevPayload(String devPayload) {
		if (devPayload == null) {
			return "";
		}
		int at = devPayload.indexOf(SEPARATOR);
		return at < 0 ? "" : devPayload.substring(0, at);
	}

	/**
	 * @return the game's payload; a text that is not a composed payload is returned as it is
	 */
	static String getPayload(String devPayload) {
		if (devPayload == null) {
			return "";
		}
		int at = devPayload.indexOf(SEPARATOR);
		return at < 0 ? devPayload : devPayload.substring(at + SEPARATOR.length());
	}
}
