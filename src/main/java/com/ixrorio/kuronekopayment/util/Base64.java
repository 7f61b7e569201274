package com.ixrorio.kuronekopayment.util;

/**
 * Standard Base64 (RFC 4648, with padding), used for keys, signatures and the release broadcast.
 */
public final class Base64 {

	private Base64() {
	}

	public static String encode(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Line breaks and other white space in the text are ignored.
	 */
	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException("Bad Base64 input", e);
		} catch (NullPointerException e) {
			throw new Base64DecoderException("No Base64 input", e);
		}
	}
}
