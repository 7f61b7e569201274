package com.ixrorio.kuronekopayment.util;

/**
 * Standard Base64 (RFC 4648, with padding), used for keys, signatures and the release broadcast.
 */
public final class Base64 {

	private Base64() {
	}

	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * Line breaks and other characters outside the alphabet are skipped.
	 */
	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException("Bad Base64 input", e);
		} catch (NullPointerException e) {
			throw new Base64DecoderException("No Base64 input", e);
		}
	}
}
