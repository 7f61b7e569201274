/*
 * Builds a per-device identifier as a SHA-1 digest over a fixed byte prefix, eight bytes parsed
 * from the Android ID and the six bytes of the Wi-Fi MAC address, and keeps the result in a static
 * cache so later calls skip the work. The MAC is first read from a one-line file under external
 * storage. When that file is missing or its text does not fit the MAC pattern, the MAC is read
 * from WifiManager instead. If Wi-Fi is off, it is switched on for up to fifteen one-second
 * retries and switched back off afterwards. A MAC found through WifiManager is written to the file
 * and cached, so a first call can block its thread for about fifteen seconds.
 */
package jp.co.ixrorio.sdk.kpi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * PUDID取得
 */
public class PUDID {

	/**
	 * The full file path is the external storage root plus this folder plus DEVICE_INFO_FILE, and
	 * reading and writing build it the same way.
	 */
	private static final String PATH_IXRORIO = "/Ixrorio/";
	private static final String DEVICE_INFO_FILE = "device_info.mhg";
	
	private static final String TAG_KPI = "KPI > ";
	private static final String TAG = "KPI";
	/**
	 * Delay before each of the fifteen retries, so a MAC that never shows up costs about 15
	 * seconds.
	 */
	private static final int RETRY_INIT_MILLI_SEC = 1000;
	
	/**
	 * Six two-digit hex groups joined by any single non-hex character, 17 characters in all, e.g.
	 * "00:1A:2B:3C:4D:5E" or "00-1a-2b-3c-4d-5e"; excludedDelimiterWiFiMacAdrress relies on this
	 * fixed layout.
	 */
	private static final String MAC_ADDRESS_REG_EXPRESSION = "[0-9a-fA-F]{2}(?:[^0-9a-fA-F][0-9a-fA-F]{2}){5}";
	
	/**
	 * Fed into the digest first, ahead of the Android ID and MAC bytes.
	 */
	private static byte[] OBFUSCATE_BYTES = "HG@".getBytes();
	
	/**
	 * Null until a digest succeeds; it is static, so every caller in the process shares one value.
	 */
	private static byte[] deviceIdCache;
	/**
	 * Set only on the WifiManager path; a MAC taken from the file is returned without being stored
	 * here.
	 */
	private static byte[] wifiMacAddressCache;
	
	/**
	 * ダミーの AndroidID
	 */
	private static byte[] DUMMY_ANDROID_ID = new byte[8];
	
	/**
	 * 取得
	 * @return
	 */
	public static byte[] get(Context context) {
		
		if (deviceIdCache != null) {
			KPILog.d(TAG, TAG_KPI+"** getDeviceId() cache => "+deviceIdCache);
			return deviceIdCache;
		}
		
		try{
			// The digest order is prefix, Android ID, then MAC, and changing that order changes
			// every identifier.
			deviceIdCache = hash(OBFUSCATE_BYTES, getAndroidID(context), getWifiMacAddress(context));
		} catch (Exception e) {
			Log.e(TAG, "can't get deviceId.");
			e.printStackTrace();
		}
		
		return deviceIdCache;
	}
	
	/**
	 * AndroidID の取得
	 * 
	 * @return
	 */
	private static byte[] getAndroidID(Context context) {
		
		try {
			String strAID = getAndroidIdString(context);
			// Reads the first 16 characters as eight hex pairs, e.g. "9774d56d682e549c" gives
			// 0x97, 0x74, 0xd5 and so on; any characters after the sixteenth are ignored.
			byte[] aid = new byte[8];
			for (int i=0; i<8; i++) {
				aid[i] = (byte)Integer.parseInt(strAID.substring(i*2, i*2+2), 16);
			}
			return aid;
		}
		catch (Exception e) {
			// A null, non-hex or otherwise unparsable ID falls back to one shared array, so the
			// identifier then differs between devices only through the MAC.
			return DUMMY_ANDROID_ID;
		}
	}
	
	/**
	 * AndroidIdを16文字の文字列で返す
	 * @param context
	 * @return
	 */
	private static String getAndroidIdString(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		// A null ID throws here, and getAndroidID catches it and uses its fallback.
		int length = androidId.length();
		if ((16 <= length)) {
			return androidId;
		} else {
			// Left-pads short IDs with zeros to 16 characters, e.g. "1a2b" becomes
			// "0000000000001a2b", so the eight-byte parse has enough digits.
			StringBuilder builder = new StringBuilder();
			for (int i=0; i<16 - length; i++) {
				builder.append('0');
			}
			builder.append(androidId);
			return builder.toString();
		}
	}
	
	/**
	 * Wi-Fi MACアドレスの取得 <br>
	 * Wi-Fiが無効の場合は一時的に有効にして再取得する <br>
	 * 
	 * @param context コンテキスト
	 * @return Wifi MacAdress、取得できない場合null
	 */
	public static byte[] getWifiMacAddress(Context context) throws Exception {
		if (wifiMacAddressCache != null) {
			KPILog.d(TAG, TAG_KPI+"** getMacAddress() cache => "+wifiMacAddressCache);
			return wifiMacAddressCache;
		}
		KPILog.d(TAG, TAG_KPI+"** getMacAddress()");

		// ファイルパス取得
		final String path = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ PATH_IXRORIO + DEVICE_INFO_FILE;

		// A stored MAC takes priority, so the identifier stays the same even while Wi-Fi cannot
		// report an address.
		if (existFile(path)) {
			KPILog.d(TAG, TAG_KPI+"Device info file exists.");
			// ファイル内容取得
			final String stringFromFile = getStringFromFile(path);
			if (stringFromFile != null) {
				KPILog.d(TAG, TAG_KPI+"file String = "+stringFromFile);
				// ファイル内容の正当チェック
				if ((stringFromFile != null) && (stringFromFile.matches(MAC_ADDRESS_REG_EXPRESSION))) {
					KPILog.d(TAG, TAG_KPI+"Return Correct Device info file.");
					return excludedDelimiterWiFiMacAdrress(stringFromFile);
				} else {
					KPILog.d(TAG, TAG_KPI+"Device info file has wrong string.");
				}
			}
			else
			{
				KPILog.d(TAG, TAG_KPI+"Device info file error.");
			}
		}

		KPILog.d(TAG, TAG_KPI+"Correct device info file not exists.");

		try {
			final WifiManager wifiManager = (WifiManager)  context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null) {
				return null;
			}
	
			// wifiを一時有効
			boolean isSetWifiEnalbed = false;
	
			try {
				// Wi-Fi MAC アドレスの取得
				final String macAddrStr = getMacAddrByWifiManager(wifiManager);
	
				if (macAddrStr != null) {
					// 取得した MAC アドレスを保存する
					saveMacAddressToFile(macAddrStr);
	
					// キャッシュして返す
					wifiMacAddressCache = excludedDelimiterWiFiMacAdrress(macAddrStr);
					return wifiMacAddressCache;
				}
	
				// wifi状態が不明の場合は終了
				if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_UNKNOWN) {
					return null;
				}
	
				// Wi-Fiが無効の場合、Wi-Fiを一時起動する
				if (isWifiOff(wifiManager)) {
					isSetWifiEnalbed = true;
					setWifiEnabled(wifiManager, true);
				}
	
				// 15回のリトライ
				for (int cnt =1; cnt < 16 ; cnt++) {
					Thread.sleep(RETRY_INIT_MILLI_SEC);
	
					// Wi-Fi MAC アドレスの再取得
					final  String setMacAddrStr = getMacAddrByWifiManager(wifiManager);
					if (setMacAddrStr != null) {
						// MAC アドレスを保存する
						saveMacAddressToFile(setMacAddrStr);
						wifiMacAddressCache = excludedDelimiterWiFiMacAdrress(setMacAddrStr);
						return wifiMacAddressCache;
					}
				}
				// After fifteen misses it returns null, and the finally block still restores the
				// Wi-Fi state.
				return null;
			} finally {
				if (isSetWifiEnalbed) {
					setWifiEnabled(wifiManager, false);
				}
			}
		} catch (InterruptedException e) {
			Log.e(TAG, TAG_KPI+"Interrupted to get MAC Address");
			// Returns whatever the cache holds, which is null unless another call has filled it.
			return wifiMacAddressCache;
		} catch (Exception e) {
			Log.e(TAG, TAG_KPI+"Failed to set enable wifi.");
			return wifiMacAddressCache;
		}
	}
	
	
	/**
	 * 参考データをもとにハッシュ処理を実施
	 * 
	 * @param keyBytes
	 * @param androidIdBytes
	 * @param macAddressBytes
	 * @return
	 */
	private static byte[] hash(byte[] keyBytes, 
					byte[] androidIdBytes,
					byte[] macAddressBytes) {
		try {
			// SHA-1 yields a 20-byte digest, which becomes the identifier.
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(keyBytes);
			md.update(androidIdBytes);
			md.update(macAddressBytes);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 区切り文字を除外したMACアドレスを16進数のバイト配列にして返す
	 * @param macAddrs ":"がついたMACアドレス
	 * @return 16進数のバイト配列
	 */
	private static byte[] excludedDelimiterWiFiMacAdrress(String macAddrs) {
		// Takes the two hex digits at offsets 0, 3, 6, 9, 12 and 15 and skips the delimiters, e.g.
		// "00:1A:2B:3C:4D:5E" gives 0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E; the input must already
		// match the MAC pattern.
		byte[] macAddress = new byte[6];
		for (int i=0; i<6; i++) {
			macAddress[i] = (byte)Integer.parseInt(macAddrs.substring(i*3, i*3+2), 16);
		}
		return macAddress;
	}
	
	/**
	 * MACアドレス保存
	 * @param macAddress マックアドレス
	 */
	private static void saveMacAddressToFile(String macAddress) {
		if (writeToFile(macAddress)) {
			KPILog.d(TAG, TAG_KPI+"Success to save device info file");
		} else {
			Log.e(TAG, TAG_KPI+"Fail to save device info file");
		}
	}
	
	/**
	 * ファイルから文字列データを取得
	 * @param path ファイルパス
	 * @return 成功時ファイル内の文字列(1行目のみ)、失敗時はnull
	 */
	private static String getStringFromFile(String path) {
		FileInputStream fileInputStream = null;
		BufferedReader bufferedReader = null;
		String result = null;
		
		try {
			fileInputStream = new FileInputStream(path);
			bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
			// Only the first line is read; an empty file gives null, which the caller treats as a
			// read error.
			result = bufferedReader.readLine();
		} catch (IOException ioe1) {
			Log.e(TAG, TAG_KPI+"Fail to read file.");
			return null;
		} finally {
			try {
				if (bufferedReader != null) {
					// Closing the reader also closes the wrapped FileInputStream.
					bufferedReader.close();
				}
			} catch (IOException ioe2) {
				Log.e(TAG, TAG_KPI+"Fail to close file stream.");
			}
		}
		KPILog.d(TAG, TAG_KPI+"Finished file reading.");
		return result;
	}
	
	/**
	 * 文字列の指定ディレクトリ内にファイルを書き込む
	 * 
	 * @param deviceStr 書き込む文字列
	 * @return true:書き込み成功 false:書き込み失敗
	 */
	private static boolean writeToFile(String deviceStr) {

		final String sdRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

		// ディレクトリ生成
		final File pathIxrorio = new File(sdRoot + PATH_IXRORIO);
		if (pathIxrorio.exists() == false) {
			// A failed mkdirs is not checked here; it surfaces as an IOException from FileWriter,
			// and the method then returns false.
			pathIxrorio.mkdirs();
		}
		
		// ファイル生成
		File deviceInfoFile = new File(sdRoot + PATH_IXRORIO + DEVICE_INFO_FILE);

		// ファイル書き込み
		try {
			// FileWriter without an append flag truncates the file, so it ends up holding just
			// this one MAC string.
			FileWriter fileWriter = new FileWriter(deviceInfoFile);
			try {
				fileWriter.append(deviceStr);
				fileWriter.flush();
			}  finally {
				fileWriter.close();
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, TAG_KPI+"Fail to write file.");
			return false;
		}
	}
	
	/**
	 * 指定したファイルパスのファイル存在チェック
	 * 
	 * @param path  ファイルパス
	 * @return true：ファイル存在 false：ファイル不在
	 */
	private static boolean existFile(String path) {
		File file = new File(path);
		try {
			return file.exists() ? true : false;
		} catch (Exception e) {
			Log.e(TAG, TAG_KPI+"Fail to check existFile.");
			return false;
		}
	}
	
	/**
	 * WifiManager#setWifiEnalbedを操作する内部メソッド
	 * 
	 * @param manager		WifiManager
	 * @param enable		Wi-Fiを有効にするフラグ
	 * @return				なし
	 */
	private static void setWifiEnabled( final WifiManager manager, boolean enable) {
		// The boolean returned by WifiManager.setWifiEnabled is not checked, so the retry loop is
		// what detects whether Wi-Fi actually came up.
		manager.setWifiEnabled(enable);
		KPILog.d(TAG, TAG_KPI+"Enable WifiMode : " + enable );
	}
	
	/**
	 * Wi-Fi が無効になっているか？
	 * @param wifiManager Wi-Fi マネージャ
	 * @return true:無効（DISABLED/DISABLING）, false:それ以外
	 */
	private static boolean isWifiOff( final WifiManager wifiManager) {
		final int s = wifiManager.getWifiState();
		switch (s) {
		// A Wi-Fi radio that is still shutting down counts as off, so it gets switched back on.
		case WifiManager.WIFI_STATE_DISABLING: 
		case WifiManager.WIFI_STATE_DISABLED:
			return true;
		case WifiManager.WIFI_STATE_UNKNOWN: 	// 無効かもしれないし、期待を込めて、無効と判断しない
		case WifiManager.WIFI_STATE_ENABLING:
		case WifiManager.WIFI_STATE_ENABLED:
			return false;
		}
		return false;	// 未知の状態。無効とみなさない。
	}

	/**
	 * Wi-FiアドレスをWifiManagerから取得する内部メソッド
	 * 
	 * @param wifiManager		Wi-Fi マネージャ
	 * @return					Wi-Fi MAC アドレス、取得できない場合、null
	 */
	private static String getMacAddrByWifiManager( WifiManager wifiManager)
			throws Exception {
		final WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null) {
			KPILog.d(TAG, TAG_KPI + "getConnectionInfo : null"); 
			return null;
		}
		// MAC Address アドレスを取得
		final String macAddr = info.getMacAddress();
		if (macAddr == null) {
			KPILog.d(TAG, TAG_KPI + "MAC Address : null");
			return null;
		}
		// A MAC that fails the pattern is treated like a missing one, so the caller moves on to
		// its retries.
		if (macAddr.matches(MAC_ADDRESS_REG_EXPRESSION)) {
			KPILog.d(TAG, TAG_KPI + "MAC Address : "+ macAddr);
			return macAddr;
		} else {
			KPILog.d(TAG, TAG_KPI + "MAC Address : "+ macAddr+" (BAD PATTERN)"); 
			return null;
		}
	}
	
}
