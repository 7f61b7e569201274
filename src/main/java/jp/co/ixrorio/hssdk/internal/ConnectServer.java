/*
 * Runs one server call for a given ROLE on a background thread and reports the parsed reply. exec
 * stores the API object and role, then starts the task. URLMaker supplies the host, path and
 * parameters for that role. The reply is parsed as XML for AUTOLOGIN, LOGOUT and SENDKPI, and as
 * JSON for GAMESTART and SECURITY_TOKEN. onPostExecute passes the role and the result map to
 * onResult on the UI thread.
 */
package jp.co.ixrorio.hssdk.internal;

import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;

import jp.co.ixrorio.hssdk.Constants;
import jp.co.ixrorio.hssdk.api.IxrorioApiImpl;
import jp.co.ixrorio.hssdk.util.HttpCaller;
import jp.co.ixrorio.hssdk.util.StringUtils;
import jp.co.ixrorio.hssdk.util.URLMaker;
import jp.co.ixrorio.hssdk.util.Utils;

import org.json.JSONObject;

public class ConnectServer extends AsyncTask<String, Integer, HashMap<String, Object>> implements Constants {

	IxrorioApiImpl hgApi;
	ROLE role;

	@Override
	protected HashMap<String, Object> doInBackground(String... params) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		try {
			// レスポンスデータをハッシュに変換
			String callBackData = HttpCaller.call(URLMaker.getHost(hgApi,this.role), URLMaker.getUrl(this.role), URLMaker.getParameter(hgApi,this.role));
			// A blank reply is turned into an exception, so it is reported as R_ERROR instead of
			// being parsed.
			if (StringUtils.isEmpty(callBackData)){
				throw new Exception("Result Data is null" );
			}
			result = getResult(callBackData.trim());
		} catch (Exception e) {
			e.fillInStackTrace();
			Log.e("HSSDK","ConnectServer:error:" + e.toString());
			// If parsing threw, result is still the empty map created above, so it holds only the
			// error keys.
			result.put("result",R_ERROR );
			result.put("errorMessage", e.toString());
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	protected HashMap<String, Object>getResult(String callBackData)  throws Exception {
		Log.d("HSSDK","ConnectServer.getResult:" + callBackData);
		// Roles not listed fall through and yield null, and onResult then receives null for them.
		switch(role){
			case AUTOLOGIN :
			case LOGOUT :
			case SENDKPI : return Utils.parseXML(callBackData);
			case GAMESTART :
			case SECURITY_TOKEN :
				return (HashMap<String, Object>)Utils.jsonToMap(new JSONObject(callBackData), 0);
		}

		return null;
	}

	/**
	 * パターン項目（role）を指定し、処理開始。
	 */
	public void exec(IxrorioApiImpl hgApi, ROLE role) {
		this.hgApi = hgApi;
		this.role = role;
		execute();
	}

	/**
	 * Server接続後の処理実行クラスを呼び出す。
	 */
	@Override
	protected void onPostExecute(HashMap<String, Object> result) {
		Log.d("HSSDK","ConnectServer.onPostExecute:"+result);
		hgApi.onResult(this.role, result);
	}
}
