/*
 * Static byte helpers: conversion to and from upper-case hex, an MD5 digest of a string, and
 * standard Base64 encoding with '=' padding.
 */
package jp.co.ixrorio.sdk.util;

import java.security.MessageDigest;

public class Tools {

	public static String toHexString(byte bytes[]) {
		StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The 0xFF mask keeps negative bytes to two digits, so -1 prints as "FF".
			stringBuilder.append(String.format("%02X", 0xFF & b));
		}

		return stringBuilder.toString();
	}

	public static byte[] hexToByteArray(String hex) {
		// An odd-length string drops its last character. Each pair is parsed as base 16 and
		// narrowed, so "ff" becomes the byte -1.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * (i + 1)), 16);
		}

		return bytes;
	}

	public static byte[] md5(String source) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so non-ASCII text hashes according to
			// that charset.
			digest.update(source.getBytes());
			return digest.digest();
		} catch (Exception e) {
		}

		// Reached when MD5 is unavailable, so callers get an empty array instead of an exception.
		return new byte[0];
	}

	public static String encodeBase64(byte[] data) {
		byte[] alphabet = {
				'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
				'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
				'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q',
				'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',
				'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'+', '/', '='
		};

		StringBuilder buffer = new StringBuilder();
		final int n = data.length;
		// i points at the third byte of each group, so the loop handles only complete 3-byte
		// groups and leaves i-2 at the first leftover byte.
		int i = 2;
		for(; i < n; i += 3) {
			byte a = data[i - 2];
			byte b = data[i - 1];
			byte c = data[i];
			buffer.append((char) alphabet[(a & 0xfc) >> 2]); //aの最初の6bit
			buffer.append((char) alphabet[(a & 0x3) << 4 | (b & 0xf0) >> 4]); //bの最初の4bitとaの最後の2bit
			buffer.append((char) alphabet[(b & 0xf) << 2 | (c & 0xc0) >> 6]); //cの最初の2bitとbの最後の4bit
			buffer.append((char) alphabet[c & 0x3f]); //cの最後の6bit
		}

		// Example with 4 bytes: the loop ends with i=5. Then 3<4 holds but 4<4 does not, so the
		// single leftover byte gives two characters and "==".
		if (i - 2 < n) {
			if (i - 1 < n) {
				byte a = data[i - 2];
				byte b = data[i - 1];

				buffer.append((char) alphabet[(a & 0xfc) >> 2]);
				buffer.append((char) alphabet[(a & 0x3) << 4 | (b & 0xf0) >> 4]);
				buffer.append((char) alphabet[(b & 0xf) << 2]);
				buffer.append('=');
			} else {
				byte a = data[i - 2];

				buffer.append((char) alphabet[(a & 0xfc) >> 2]);
				buffer.append((char) alphabet[(a & 0x3) << 4]);
				buffer.append('=');
				buffer.append('=');
			}
		}

		return buffer.toString();
	}

}
