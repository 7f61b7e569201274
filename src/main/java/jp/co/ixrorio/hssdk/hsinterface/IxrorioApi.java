/*
 * Declares the operations a game calls on the SDK: login, auto-login and logout, start and end
 * notifications, play-mode notices, showing platform screens, OpenSocial requests through
 * makeRequest, page lifecycle events and the bar's visibility. Most methods return nothing, so
 * their outcome has to come back some other way. The boolean methods answer state queries about
 * login and the bar. makeRequest takes every argument as a String, matching the string parameters
 * that ConnectProxyServer places in the proxy request.
 */
package jp.co.ixrorio.hssdk.hsinterface;

import java.util.HashMap;

import jp.co.ixrorio.hssdk.Constants;
import jp.co.ixrorio.hssdk.opensocial.models.Message;

/**
 * Extending Constants lets implementers use its shared names without qualifying them.
 */
public interface IxrorioApi extends Constants{

	/**
	 * ハンゲームのログイン画面を表示します。
	 */
	public abstract void login();

	/**
	 * 自動ログインを実行します。
	 */
	public abstract void autoLogin();

	/**
	 * ログイン情報が保持されているかを確認します。
	 */
	public abstract boolean hasLoginInfo();

	/**
	 * ゲームの開始をハンゲーム側へ通知します。
	 */
	public abstract void gameStart();

	/**
	 * ゲームの終了をハンゲーム側へ通知します。
	 */
	public abstract void exitGame();

	/**
	 * 漫画コレクション画面を表示します。
	 */
	public abstract void showImacolle(HashMap<String,Object> imacolle);

	/**
	 * ゲーム内のハンコインチャージ画面を呼び出します。
	 */
	public abstract void hancoinCharge();

	/**
	 * ゲーム内から他のゲームを起動する場合にこのメソッドを呼び出して下さい。<br>
	 * ゲームの終了通知とランチャーの起動を兼ね備えています。
	 */
	public abstract void anotherGame();

	/**
	 * OpenSocial仕様通信処理
	 */
	public abstract void makeRequest(String url, String method, String headers, String postData, String contentType, String numEntries, String getSummaries);

	/**
	 * 友達招待画面を表示します。
	 */
	public abstract void requestInviteFriends();

	/**
	 * メッセージを送信します。
	 */
	public abstract void requestSendMessage(Message message);

	/**
	 * 1人プレー開始をハンゲーム側へ通知します。
	 */
	public abstract void startSinglePlay();

	/**
	 * マルチプレイ開始をハンゲーム側へ通知します。
	 */
	public abstract void startMultiPlay();

	/**
	 * Javascriptのevent通知(onResume)。
	 */
	public abstract void onEventResume();

	/**
	 * Javascriptのevent通知(Pause)。
	 */
	public abstract void onEventPause();

	/**
	 * ハンゲーム内プロトコルでサーバに接続する。
	 */
	public abstract void callLuncher();
	
	/**
	 * IxrorioBarを表示します。<br>
	 */
	public abstract void showIxrorioBar();
	
	/**
	 * IxrorioBarを非表示にします。<br>
	 */
	public abstract void hideIxrorioBar();
	
	/**
	 * IxrorioBarが表示中化を返します。
	 */	
	public abstract boolean isShowIxrorioBar();

	/**
	 * 環境等に依存しないログアウトを実行します。<br>
	 * 復帰時にsecurity_tokenなどを再取得しログイン状態に戻ります。
	 */
	public abstract void logoutNoDialog();
	
	/**
	 * ログアウトします。<br>
	 * 復帰時にLoginActivityが実行されます。
	 */
	public abstract void logout();

	/**
	 * ログイン中かを返します。<br>
	 */
	public abstract boolean isLogin();
	
	/**
	 * レポート用のゲームIDを設定します。<br>
	 * @param id
	 */
	public abstract void setGameIdForReport(String id);
}
