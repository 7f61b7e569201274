/*
 * Lays the SDK's overlay over an activity's content. The overlay has a bar whose text and single
 * button switch between logged-out, auto-login and logged-in modes, and a web panel with a WebView
 * and a progress view. Bar and close clicks call back into IxrorioApiImpl. The role of the page
 * opened last is kept so that closing the panel can be reported against it.
 */
package jp.co.ixrorio.hssdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import jp.co.ixrorio.hssdk.Constants;
import jp.co.ixrorio.hssdk.R;
import jp.co.ixrorio.hssdk.api.IxrorioApiImpl;
import jp.co.ixrorio.hssdk.opensocial.models.Message;
import jp.co.ixrorio.hssdk.util.URLMaker;

/**
 * SDKの画面部品（ログインバー、Web画面、アイマコル表示）をActivityの画面の上に重ねます。
 *
 */
public class IxrorioUI implements Constants {

	private Activity activity;
	private IxrorioApiImpl hgApi;

	private View bar;
	private TextView barText;
	private Button barButton;

	private View web;
	private WebView webView;
	private View webProgress;

	/** 最後に開いたWeb画面の種別 */
	private ROLE lastRole;

	public IxrorioUI(Activity activity, IxrorioApiImpl impl) {
		this.activity = activity;
		this.hgApi = impl;

		// The layout is inflated with no parent and added with addContentView, so it sits on top
		// of the activity's own views and fills them.
		View root = activity.getLayoutInflater().inflate(R.layout.ixrorio_ui, null);
		activity.addContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		bar = root.findViewById(R.id.ixrorio_bar);
		barText = (TextView) root.findViewById(R.id.ixrorio_bar_text);
		barButton = (Button) root.findViewById(R.id.ixrorio_bar_button);

		web = root.findViewById(R.id.ixrorio_web);
		webProgress = root.findViewById(R.id.ixrorio_web_progress);
		webView = (WebView) root.findViewById(R.id.ixrorio_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new IxrorioWebViewClient(impl, this));

		root.findViewById(R.id.ixrorio_web_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ユーザーが画面を閉じた: キャンセルとして結果を返す
				closeWeb();
				// If the panel has never been opened, lastRole is still null when the close is
				// reported.
				hgApi.onWebResult(lastRole, R_USERCANCEL, "");
			}
		});

		// The bar starts in logged-out mode, which also hides the web panel.
		showLogoutMode();
	}

	public void showIxrorioBar() {
		bar.setVisibility(View.VISIBLE);
	}

	public void hideIxrorioBar() {
		bar.setVisibility(View.GONE);
	}

	public boolean isShowIxrorioBar() {
		return bar.getVisibility() == View.VISIBLE;
	}

	/** 未ログイン: ログインボタンを表示 */
	public void showLogoutMode() {
		closeWeb();
		barText.setText(R.string.ixrorio_bar_logout);
		barButton.setText(R.string.ixrorio_bar_do_login);
		// Each mode replaces the button's listener, so the one button starts a login or a logout
		// depending on the mode.
		barButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hgApi.login();
			}
		});
		barButton.setVisibility(View.VISIBLE);
	}

	/** 自動ログイン中: ボタンなし */
	public void showAutoLoginMode() {
		// Unlike the other modes, this leaves the web panel as it is and only hides the button.
		barText.setText(R.string.ixrorio_bar_autologin);
		barButton.setVisibility(View.GONE);
	}

	/** ログイン済み: ログアウトボタンを表示 */
	public void showLoginMode() {
		closeWeb();
		barText.setText(R.string.ixrorio_bar_login);
		barButton.setText(R.string.ixrorio_bar_do_logout);
		barButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hgApi.logout();
			}
		});
		barButton.setVisibility(View.VISIBLE);
	}

	public void openWeb(ROLE role) {
		showWeb(role, URLMaker.getStringURL(hgApi, role));
	}

	public void openWeb(ROLE role, Message message) {
		showWeb(role, URLMaker.getStringURL(hgApi, role, message));
	}

	private void showWeb(ROLE role, String url) {
		Log.d("HSSDK", "IxrorioUI.openWeb:" + role);
		// Set before loading, so that the close button reports this page's role.
		lastRole = role;
		// The progress view stays visible until onPageFinished hides it.
		webProgress.setVisibility(View.VISIBLE);
		web.setVisibility(View.VISIBLE);
		webView.loadUrl(url);
	}

	private void closeWeb() {
		web.setVisibility(View.GONE);
	}

	public ROLE getLastROLE() {
		return lastRole;
	}

	public void onPageFinished(WebView view, String url) {
		webProgress.setVisibility(View.GONE);
	}

	/** 通信エラー: アプリ側で処理しない場合はSDKが通知する */
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Unlike the close button, this closes the panel without reporting a result to the API.
		hideViewByError();
		new AlertDialog.Builder(activity).setMessage(R.string.ixrorio_web_error)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** 通信エラーでWeb画面を閉じる */
	public void hideViewByError() {
		closeWeb();
	}
}
