package com.ixrorio.kuronekopayment.util;

/**
 * Thrown when a Base64 text can't be decoded.
 */
public class Base64DecoderException extends Exception {
	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String message, Throwable cause) {
		super(message, cause);
	}
}
