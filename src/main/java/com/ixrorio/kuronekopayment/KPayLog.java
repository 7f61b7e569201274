package com.ixrorio.kuronekopayment;

import android.util.Log;

/**
 * The SDK's log; {@link KuronekoPayment#enableLog(boolean)} turns it on and off.
 */
final class KPayLog {
	static boolean debug = false;

	private KPayLog() {
	}

	static void d(String tag, String message) {
		if (debug) {
			Log.d(tag, message);
		}
	}
}
