/*
 * Reads a server kind and a version that another installed package keeps in its shared
 * preferences, and records whether connections go to production. A single shared instance holds
 * the result. detect refreshes it, and the getters return whatever the last detect call left, or
 * the field defaults before any call. Production is the fallback whenever the package or its
 * stored server kind is missing. Logging is switched on once the package's preferences could be
 * opened.
 */
package jp.co.ixrorio.hssdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本ライブラリの接続先サーバが本番か検証環境かを検知する。
 * 
 */
public class DomainDetector {

	/** alphaconnectのパッケージ名 */
	public static final String ALPHA_CONNECT_PKG_NAME = "jp.co.ixrorio.hcsdk.alphacon";

	/** 設定が保存されているシェアードプリファレンス名 */
	public static final String SHARED_PREFERENCES_NAME = "AlphaConnect";

	/** シェアードプリファレンスにserverkindを保存時のキー */
	public static final String KEY_SERVICE_DOMAIN_NAME = "serverKind";

	/** シェアードプリファレンスにバージョンを保存時のキー */
	public static final String KEY_VERSION = "alconVersion";

	/** 本番ドメインをあらわす値 */
	public static final String SERVICE_DOMAIN_NAME_REAL = "REAL";

	/** 本クラスのシングルトンインスタンス */
	private static final DomainDetector singleton = new DomainDetector();

	/**
	 * シングルトンインスタンスを返します。
	 * 
	 * @return {@link DomainDetector}のインスタンス
	 */
	public static DomainDetector getInstance() {
		return singleton;
	}

	/**
	 * Protected, so besides the singleton, instances can be made only from this package or from
	 * subclasses.
	 */
	protected DomainDetector() {
	}

	/** サービスドメインが本番か否か */
	private boolean isReal = true;

	/** サービスドメイン名 */
	private String serviceDomainName = SERVICE_DOMAIN_NAME_REAL;

	/** AlphaConnect(ALCON)のバージョン */
	private String alconVersion = null;

	/** isRealのデフォルトはtrueにし、ログ出力のデフォルトはOFFにする */
	private boolean isSuppressLog = true;

	/**
	 * サービスドメインを取得する。設定値が取得できない場合は「本番」とみなす。
	 * 
	 * @param context
	 *            操作対象のコンテキスト
	 */
	public void detect(Context context) {
		// 設定値が取れなかった場合常に本番接続（REAL)とする
		this.isReal = true;
		this.isSuppressLog = true;// デフォルトはログ出力OFF

		try {
			// createPackageContext throws when the package is not installed. The catch below
			// absorbs that, and the method falls through to the production defaults.
			Context alphaconnectPgkContext = context.createPackageContext(ALPHA_CONNECT_PKG_NAME,
					Context.CONTEXT_IGNORE_SECURITY);
			SharedPreferences prefs = alphaconnectPgkContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			String serverKind = prefs.getString(KEY_SERVICE_DOMAIN_NAME, null);
			String alconVersion = prefs.getString(KEY_VERSION, null);
			// Set before the serverKind check, so logging stays on when the package was found but
			// held no server kind, even though the domain then falls back to REAL below.
			this.isSuppressLog = false;// AlphaConnectが見つかった場合はログ出力ON

			if (serverKind != null) {
				// プリファレンスに保存されていた場合はALCONしてもらえたものとみなし、値を設定する。
				this.serviceDomainName = serverKind;
				this.alconVersion = alconVersion;
				// Only an exact, case-sensitive "REAL" counts as production; for example "real" or
				// "ALPHA" sets isReal to false.
				if (SERVICE_DOMAIN_NAME_REAL.equals(this.serviceDomainName)) {
					// REAL以外の場合はfalse(本番とはみなさない)
					this.isReal = true;
				} else {
					this.isReal = false;
				}
				// Returning here skips the fallback below, which would overwrite the stored domain
				// name and version.
				return;
			}
		} catch (Exception e) {
			// AlphaConnectが見つからない場合など。
			// 呼び出し元へはエラーにせず、流す。
		}

		// Reached both when reading failed and when no server kind was stored; it clears the name
		// and version kept from an earlier detect call.
		this.serviceDomainName = SERVICE_DOMAIN_NAME_REAL;
		this.alconVersion = null;
	}

	/**
	 * サービスドメインが本番かどうかを返す。
	 * 
	 * @return 本番であれば<code>true</code>
	 */
	public boolean isReal() {
		return this.isReal;
	}

	/**
	 * サービスドメイン名を返す。
	 * 
	 * @return サービスドメイン名
	 */
	public String getServiceDomainName() {
		return this.serviceDomainName;
	}

	/**
	 * バージョン名を返す。
	 * 
	 * @return バージョン名
	 */
	public String getAlphaConnectVersion() {
		return this.alconVersion;
	}

	/**
	 * ログ出力を抑制するかどうか。
	 * 
	 * @return 抑制する場合は<code>true</code>
	 */
	public boolean isSuppressLog() {
		return this.isSuppressLog;
	}

}
