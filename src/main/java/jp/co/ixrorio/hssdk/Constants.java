/*
 * Shared names and codes for the SDK: query-parameter and preference keys, launch-intent extra
 * names, remote-call result codes, gadget-server field names and mode enums. IxrorioActivity,
 * IxrorioFirstCall and IxrorioIndicator implement this interface so they can use the names
 * unqualified. LOGINKEY, APIKEY and USERID are the keys for the "default" SharedPreferences store.
 * IxrorioFirstCall writes those entries from a launch intent, IxrorioActivity reads and rewrites
 * them as a token, and IxrorioIndicator reads the user id from them.
 */
package jp.co.ixrorio.hssdk;

public interface Constants {
    
    int            TIMEOUT         = 5000;
    /**
     * アプリ固有のキー GameDetailにて確認可能
     */
    final static String GAMEID  = "gid";
    final static String TERNIMALID  = "tid";
    final static String APIKEY = "key";
    //アプリ固有のキー GameDetailにて確認可能
    final static String GAMEKEY  = "gameKey";
    
    final static String SERVERPOS = "server";
    final static String USERID    = "userId";
    final static String LOGINKEY  = "p";  //ログイン後取得のセッションコード
    final static String VERSION = "v";
    final static String SECURITY_TOKEN = "st";
    /**
     * Keys of the query parameters that IxrorioFirstCall reads from a browser-launch URI.
     * KEY_BROWSER_CREDENTIAL holds the same string as LOGINKEY, but it names a URI parameter, not
     * a stored preference.
     */
    final static String KEY_BROWSER_MEMBERID = "mid";
    final static String KEY_BROWSER_CREDENTIAL = "p";

    /**
     * IxrorioFirstCall accepts launcher extras only when the GAMEID extra equals LAUNCHER_GID. It
     * then reads the member id and credential from the MEMBERID and P extras.
     */
    final static String LAUNCHER_GAMEID         = "GAMEID";
    final static String LAUNCHER_GID            = "HANGAMELAUNCHER";
    final static String LAUNCHER_MEMBERID        = "MEMBERID";
    final static String LAUNCHER_CREDENTIAL     = "P";
    /**
     * Placeholder stored under APIKEY when credentials arrive from the browser or the launcher, in
     * place of a real API key.
     */
    final static String LAUNCHER_APIKEY_PENDING = "pending";
    final static String LAUNCHER_ACTIVITY_NAME  = "jp.co.ixrorio.hangamelauncher.mainActivity";
    final static String LAUNCHER_PKG_NAME       = "jp.co.ixrorio.hangamelauncher";
    /**
     * Prefix of a Play Store details URI. A package name such as LAUNCHER_PKG_NAME is appended
     * after "id=".
     */
    final static String LAUNCHER_MARCKET_SEARCH_URI       = "market://details?id=";
    
    // for remote call result
    /**
     * 正常終了 
     */
    public final static int R_OK = 1;
    /**
     * 未登録、あるいは、未ログイン
     */
    public final static int R_NOENTRY = 2;
    /**
     * 登録済み
     */
    public final static int R_ALREADYENTRY = 3;
    /**
     * 要求エラー
     */
    public final static int R_REQUESTERR = 4;
    /**
     * メンテナンス中。
     */
    public final static int R_MAINTE = 8;
    /**
     * server エラー
     */
    public final static int R_SERVERERR = 9;
    /**
     * 未ログイン状態です。
     */
    public final static int R_NOLOGIN = 10;

    /**
     * ユーザーキャンセル
     */
    public final static int R_USERCANCEL = 99;
    
    /**
     * 失敗
     */
    public final static int R_ERROR = -99;
    

    /** Gadget server side. */
    final static String G_GADGET        = "gadget";
    /**
     * Field names exchanged with the gadget server, grouped beside the G_GADGET key above.
     */
    final static String G_CONTAINER     = "container";
    final static String G_TOKEN         = "token";
    final static String G_USERID        = "userid";
  final static String G_RESULT          = "result";
  final static String G_ERROR           = "error";
  final static String G_ERRORMESSAGE    = "errorMessage";
    final static String G_EXPIRES       = "expires";
    final static String  G_EXPIRES_TIME = "when";
    final static String G_MESSAGE = "message";
  
	/**
	 * ログイン状態をハンドルするモード
	 */
	public static enum RW_MODE {
		AUTOLOGIN, LOGIN, LOGOUT, STOP, REFRESH
	}
	/**
	 * WEB上の動作ロールを示すもの
	 */
	public static enum ROLE {
		LOGIN, AUTOLOGIN, LOGOUT, GAMESTART, ENTRY, SECURITY_TOKEN, PROXY, 
			MESSAGE, //メッセージBOX
			INVITE, //友達招待 
			HANCOINCHARGE, //コイン購入
			ANOTHERGAME, //あそべるゲーム
		    SENDKPI    //KPI通知
	}

	public static enum LW_MODE {
		HOME, REFRESH, BACK
	}


	/**
	 * 実行中の Server
	 *
	 */
	public static enum CURRENT_SERVER {
		/**
		 * 本番 ( release )
		 */
		REAL,
		/**
		 * ALPHA テスト環境
		 */
		ALPHA,
		/**
		 * リファレンスアルコン端末
		 */
		REF_ALCON
	}	

}
