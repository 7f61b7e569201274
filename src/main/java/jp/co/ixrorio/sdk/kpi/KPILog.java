/*
 * Forwards KPI debug messages to Android's debug log under the caller's tag.
 */
package jp.co.ixrorio.sdk.kpi;

import android.util.Log;

/**
 * KPIのデバッグログ
 */
public class KPILog {

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

}
