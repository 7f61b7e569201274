/*
 * Debug logging: EnableTrace reads the app's debuggable flag once, and TRACE writes to the log
 * only after it has found that flag set.
 */
package jp.co.drabenix.vegefru;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * デバッグログ。EnableTrace で有効にした後(デバッグビルドのみ)、TRACE が書式付きでログを出す。
 */
public class debug {
	private static final String TAG = "vegefru";
	private static boolean enabled = false;

	// デバッグ可能なアプリの時だけトレースを有効にする
	public static void EnableTrace(Context context) {
		enabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	// 引数が無い時は書式を解釈せずにそのまま出す
	public static void TRACE(String format, Object... args) {
		if (!enabled) {
			return;
		}
		// With no arguments, a literal % in the message could make String.format throw, so the
		// text is logged as it is.
		Log.d(TAG, args.length == 0 ? format : String.format(format, args));
	}
}
