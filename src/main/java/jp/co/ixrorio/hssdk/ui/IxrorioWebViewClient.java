/*
 * Routes the WebView's page events to the SDK. URLs starting with hg:: are taken over and turned
 * into onWebResult calls on IxrorioApiImpl, and the fixed prefix each URL starts with picks the
 * role and result code. Page-finished events go on to IxrorioUI and load errors to IxrorioApiImpl.
 * History is cleared on login-failure pages and on pages that URLMaker reports as reserved.
 */
package jp.co.ixrorio.hssdk.ui;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.ixrorio.hssdk.Constants;
import jp.co.ixrorio.hssdk.api.IxrorioApiImpl;
import jp.co.ixrorio.hssdk.util.URLMaker;
import jp.co.ixrorio.hssdk.util.Utils;

/**
 * Ixrorio WebViewで画面遷移するイベントを受け取ります。
 *
 */
public class IxrorioWebViewClient extends WebViewClient implements Constants {

	/**
	 * Matched with contains, so this path may appear anywhere in a visited URL.
	 */
	final String LOGIN_FAILED_URL = "login/loginfailed";

	final String PREFIX                  = "hg::";
	/**
	 * The login-success prefix is 25 characters long, the invite-success prefix 32 and the
	 * gameinfo prefix 26, and onGetKeyword cuts each payload at exactly those offsets, so changing
	 * any of these texts means changing its offset too.
	 */
	final String URL_LOGIN_OK            = PREFIX + "sdk::login::success::";
	final String URL_LOGIN_NG            = PREFIX + "sdk::login::error";
	final String URL_ENTRY_OK            = PREFIX + "sdk::entry::success";
	final String URL_ENTRY_NG            = PREFIX + "sdk::entry::error";
	final String URL_ENTRY_CANCEL        = PREFIX + "sdk::entry::cancel";
	final String URL_MESSAGE_OK          = PREFIX + "sdk::message::success";
	final String URL_MESSAGE_NG          = PREFIX + "sdk::message::error";
	final String URL_MESSAGE_CANCEL      = PREFIX + "sdk::message::cancel";
	final String URL_INVITE_OK           = PREFIX + "sdk::friendinvite::success::";
	final String URL_INVATE_NG           = PREFIX + "sdk::friendinvite::error";
	final String URL_HANCOIN_CHARGE_OK  = PREFIX + "sdk::hancoincharge::success";
	final String URL_HANCOIN_CHARGE_NG  = PREFIX + "sdk::hancoincharge::error";
	final String URL_GAMELIST_START_OK   = PREFIX + "sdk::gameinfo::success";

	IxrorioApiImpl hgApi;
    IxrorioUI hgUI;

	/**
	 * HgAPIインスタンスをセットします。
	 *
	 * @param impl
	 */
	public IxrorioWebViewClient(IxrorioApiImpl impl, IxrorioUI hgUI) {
		hgApi = impl;
		this.hgUI = hgUI;
	}

	/**
	 * WebViewで画面遷移された際に呼び出されます。
	 *
	 * @param view
	 * @param url
	 * @return 接頭辞が[hg::]の場合true
	 */
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	Log.d("HSSDK","IxrorioWebViewClient.shouldOverrideUrlLoading:url:" + url);
		// Returning true stops the WebView from loading hg:: URLs, and every other URL loads
		// normally; the keyword handler gets the URL after decodeMS932.
		if(url.startsWith(PREFIX)) {
			onGetKeyword(view, Utils.decodeMS932(url));
	    	return true;
		}
		return false;
    }

	/**
	 * 接頭辞が[hg::]の場合にのみ呼び出されます。
	 *
	 * @param view
	 * @param url
	 */
	public void onGetKeyword(WebView view, String url) {

		if(url.startsWith(URL_LOGIN_OK)) {
			// ログインAPI
			int cntIndex = url.indexOf("::", 25); // 5つ目以降(規約バージョンを抜かす)
			String userInfo = Utils.decodeMS932( url.substring(25, cntIndex) ); // 5つ目以降(規約バージョンを抜かす)
			String agreementVersion = url.substring(cntIndex+2);
			hgApi.onWebResult(ROLE.LOGIN,R_OK, userInfo, agreementVersion);
		}
		else if(url.startsWith(URL_LOGIN_NG)) {
			// ログインAPI
			hgApi.onWebResult(ROLE.LOGIN,R_ERROR, url);
		}
		else if(url.startsWith(URL_ENTRY_OK)
				||url.startsWith(URL_ENTRY_NG)
				||url.startsWith(URL_ENTRY_CANCEL)) {
			// 規約承諾API
			hgApi.onWebResult(ROLE.ENTRY, url.startsWith(URL_ENTRY_OK)?R_OK:(
					url.startsWith(URL_ENTRY_NG)?R_ERROR:R_USERCANCEL));
		}
		else if(url.startsWith(URL_MESSAGE_OK)
				||url.startsWith(URL_MESSAGE_NG)
				||url.startsWith(URL_MESSAGE_CANCEL)) {
			// メッセージBOX
			hgApi.onWebResult(ROLE.MESSAGE, url.startsWith(URL_MESSAGE_OK)?R_OK:(
					url.startsWith(URL_MESSAGE_NG)?R_ERROR:R_USERCANCEL));
		}
		else if(url.startsWith(URL_INVITE_OK)) {
			// 招待メッセージ
			String idlist = Utils.decodeMS932( url.substring(32) );
			hgApi.onWebResult(ROLE.INVITE,R_OK, idlist);
		}
		else if(url.startsWith(URL_INVATE_NG)) {
			// 招待メッセージ
			hgApi.onWebResult(ROLE.INVITE,R_ERROR);
		}
		else if(url.startsWith(URL_HANCOIN_CHARGE_OK)
				||url.startsWith(URL_HANCOIN_CHARGE_NG)) {
			// ハンコインチャージ
			hgApi.onWebResult(ROLE.HANCOINCHARGE, url.startsWith(URL_HANCOIN_CHARGE_OK)?1:-99);
		}
		else if(url.startsWith(URL_GAMELIST_START_OK)) {
			// GAMELISTゲーム起動
			String userInfo = Utils.decodeMS932( url.substring(26) );
			// The gameinfo prefix has no trailing separator, so the text taken from offset 26
			// starts right after success and keeps any :: that follows it.
			hgApi.onWebResult(ROLE.ANOTHERGAME,R_OK, userInfo);
		}
		else {
			// Any other hg:: keyword is reported as an error with a null role.
			hgApi.onWebResult(null,R_ERROR);
		}
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url,
			boolean isReload) {
		// clearHistory drops the WebView's back and forward list, so after these pages back
		// navigation has no earlier page to return to.
		if(url.contains(LOGIN_FAILED_URL)) {
			view.clearHistory();
		}
		else if(URLMaker.isExistUrl(url)) {
			// (URLMakerの)予約されたURLであればwebviewの履歴消す
			view.clearHistory();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Log.d("HSSDK","IxrorioWebViewClient.onPageFinished");
		// Page completion is handled by IxrorioUI, while load errors go to the API object below.
		hgUI.onPageFinished(view, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		Log.d("HSSDK","IxrorioWebViewClient.onReceivedError");
		hgApi.onReceivedError(view, errorCode, description, failingUrl);
	}

}
