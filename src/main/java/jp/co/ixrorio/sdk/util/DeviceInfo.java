/*
 * Reads the carrier name and the type name of the active network from Android's telephony and
 * connectivity services. When a service or its answer is missing, it returns an empty string
 * instead of null, so callers can use the result without a null check.
 */
package jp.co.ixrorio.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 端末の通信情報
 */
public class DeviceInfo {

	/**
	 * 通信事業者名
	 * @return 事業者名、取得できない場合は空文字
	 */
	public static String getWanCarrierName(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null || manager.getNetworkOperatorName() == null) {
			return "";
		}
		return manager.getNetworkOperatorName();
	}

	/**
	 * 接続中のネットワークの種別名(WIFI, MOBILE など)
	 * @return 種別名、未接続の場合は空文字
	 */
	public static String getActiveNetworkTypeName(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return "";
		}
		// With no active network this is null, and the method answers with the empty string.
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null) {
			return "";
		}
		return info.getTypeName();
	}

}
