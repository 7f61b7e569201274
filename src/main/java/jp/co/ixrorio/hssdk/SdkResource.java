/*
 * Holds SDK-wide values: the version string, the log tag the activity classes use, and a storage
 * key.
 */
package jp.co.ixrorio.hssdk;

/**
 * SDKのリソースに関するパラメーターを持つクラス。
 */
public class SdkResource {
	
	public static final String sdkVersion = "AS-1.0.16";
	public static final String logName = "HSSDK";
	
	/**
	 * ストレージデータに使う共通鍵(暗号)。
	 */
	public static final String storageKey = "YOUR_STORAGE_KEY";

}
