/*
 * Sends one OpenSocial makeRequest call through the gadget server's proxy on a background thread.
 * exec builds the request parameters from the game info and the caller's arguments, stores the API
 * object and starts the task. doInBackground sends them to /gadgets/makeRequest on the host chosen
 * for the game. The outcome is packed into a map with a result code and either data bytes or an
 * error message. onPostExecute runs on the UI thread and hands that map to onResultMakeRequest. An
 * AsyncTask can be executed only once, so each request needs a new instance.
 */
package jp.co.ixrorio.hssdk.internal;

import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;

import jp.co.ixrorio.hssdk.Constants;
import jp.co.ixrorio.hssdk.api.IxrorioApiImpl;
import jp.co.ixrorio.hssdk.util.HttpCaller;
import jp.co.ixrorio.hssdk.util.StringUtils;

import org.apache.commons.httpclient.NameValuePair;

public class ConnectProxyServer extends AsyncTask<String, Integer, HashMap<String, Object>> implements Constants{

	IxrorioApiImpl hgApi;
	NameValuePair[] parameters;

	// 置き換え対象文字列
	public static final String replacedStr = "_";
	// 置き換え後文字列
	public static final String replaceStr = "h";
	// ホスト名中のゲームID置き換え箇所
	public static final String replaceHost = "{gameId}";

	/**
	 * This array is indexed by the ordinal of getConnectServer(), so its order must follow that
	 * enum's declaration order. With two entries, an ordinal of 2 or more throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final String[] GADGET_SERVER = {
		"http://{gameId}.t-ixrorio-pf.jp",
		"http://{gameId}.alpha.t-ixrorio-pf.jp",
	};

	private String getHost(){

		return StringUtils.replace(GADGET_SERVER[hgApi.getConnectServer().ordinal()],replaceHost,StringUtils.lowerCase(hgApi.getGameInfo().get("gid"))).replaceAll(replacedStr, replaceStr);
	}

	/**
	 * プロキシ用パラメーター取得
	 */
	private NameValuePair[] getProxyParameter(IxrorioApiImpl hgApi,String url,String method,String headers,String postData,
			String contentType,String numEntries ,String getSummaries){
		// The security token value "st" is the container and the token joined by a colon, for
		// example "c1" and "xyz" give "c1:xyz".
		NameValuePair[] param = {
			new NameValuePair("authz", "signed"),
			new NameValuePair("signOwner", "true"),
			new NameValuePair("signViewer", "true"),
			new NameValuePair("st", hgApi.getGameInfo().get("container")+":"+hgApi.getGameInfo().get("token")),
			new NameValuePair("gadget", hgApi.getGameInfo().get("gadget")),
			new NameValuePair("oauthState", ""),
			new NameValuePair("bypassSpecCache", "1"),
			new NameValuePair("OAUTH_PROGRAMMATIC_CONFIG", "true"),
			new NameValuePair("OAUTH_PARAM_LOCATION", "auth-header"),
			new NameValuePair("url",url),
			new NameValuePair("httpMethod",method),
			new NameValuePair("headers",headers),
			new NameValuePair("postData",postData),
			new NameValuePair("contentType",contentType),
			new NameValuePair("numEntries",numEntries),
			new NameValuePair("getSummaries",getSummaries),
			new NameValuePair("headers",headers)
			};
		return param;
	}

	@Override
	protected HashMap<String, Object> doInBackground(String... params) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		try {

			// レスポンスデータをハッシュに変換
			String callBackData = HttpCaller.call(getHost(), getUrl(), this.parameters);
			result.put("result", R_OK );
			// An empty or null response still counts as R_OK and is returned as a zero-length
			// array, not as an error. getBytes uses the platform default charset, which is UTF-8
			// on Android.
			result.put("data",StringUtils.isEmpty(callBackData)?new byte[0]:callBackData.getBytes());

		} catch (Exception e) {
			Log.e("ConnectProxyServer:error:", e.toString());
			result.put("result", R_ERROR );
			result.put("errorMessage", e.toString());
		}
		return result;
	}

	/**
	 * Server接続後の処理実行クラスを呼び出す。
	 */
	@Override
	protected void onPostExecute(HashMap<String, Object> result) {
		Log.d("HSSDK","ConnectProxyServer.onPostExecute"+result);
		hgApi.onResultMakeRequest(result);
	}

	/**
	 * 処理開始。
	 */
	public void exec(IxrorioApiImpl hgApi,String url,String method,String headers,String postData,
			String contentType,String numEntries ,String getSummaries) {
		// The parameters and API reference are set on the calling thread before execute(), so
		// doInBackground only reads fields that are already filled.
		this.parameters = getProxyParameter( hgApi,url, method, headers, postData, contentType, numEntries , getSummaries);
		this.hgApi = hgApi;
		execute();
	}

	private String getUrl(){
		return "/gadgets/makeRequest";
	}
}
