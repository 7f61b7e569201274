/*
 * Groups the callback interfaces that receive results from the SDK: login and logout, the game
 * operations, the comic collection, launching another game, and hooks for a WebView's client and
 * chrome client. Results are reported as an int code, sometimes with a member id and token, a
 * message or raw bytes, rather than as return values.
 */
package jp.co.ixrorio.hssdk.hsinterface;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

public interface IxrorioSdkCallback {
	/**
	 * ログイン、自動ログインの結果を処理する為のコールバックIF。
	 */
	public static interface Login {
		public void onLoginResult(int result,String memberId,String token);
		public void onAutoLoginResult(int result,String memberId,String token);
		public void onLogoutResult(int result,String message);
	}
	/**
	 * ハンゲームAPI用コールバックIF。
	 */
	public static interface Game {
		public void onGameStartResult(int result,String memberId,String token);
		public void onHancoinChargeResult(int result);
		public void onRequestInviteFriendsResult(int result,String message);
		public void onRequestSendMessageResult(int result);
		/**
		 * The parameters mirror the result, data and errorMessage entries of the map that
		 * ConnectProxyServer builds.
		 */
		public void onMakeRequestResult(int result,byte[] data,String message);
		public void onGameErrorResult(int result, String message);

	}

	/**
	 * 漫画コレクションの為のコールバックIF。
	 */
	public static interface Imacolle {
		public void onImacolleResult();
	}

	/**
	 * 他ゲーム起動コールバック。
	 */
	public static interface AnotherGame {
		public void onResultAnotherGame();
	}



	/**
	 * WebViewClient設定用コールバックIF
	 */
	public static interface WebViewClient {
		/**
		 * The signature matches android.webkit.WebViewClient.onReceivedError with the same
		 * parameters.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
	}

	/**
	 * WebChromeClient設定用コールバックIF
	 */
	public static interface WebChromeClient {
		/**
		 * These three signatures match the android.webkit.WebChromeClient methods of the same
		 * names, including the JsResult or JsPromptResult used to answer the page's dialog.
		 */
		public   boolean onJsAlert(WebView view, String url, String message, JsResult result);
		public   boolean onJsConfirm(WebView view, String url, String message, JsResult result);
		public   boolean onJsPrompt(WebView view, String url, String message,String defaultValue, JsPromptResult result);
		public void onProgressChanged(WebView view, int newProgress);
		public   boolean isShowProgressChanged();
		public   boolean setJSEvent();

	}
}
