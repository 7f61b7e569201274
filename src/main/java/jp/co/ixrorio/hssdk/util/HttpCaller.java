/*
 * Sends one POST to a server and returns the response body as a string, carrying either form
 * parameters or a JSON body. Each call builds its own HttpClient with a simple connection manager
 * and the socket timeout TIMEOUT from Constants. It takes the host from the base URL and posts to
 * the path given separately. Any status other than 200 is raised as an Exception carrying the code
 * and the body, and the connection is released in every case. The JSON variant also URL-decodes a
 * successful body as UTF-8.
 */
package jp.co.ixrorio.hssdk.util;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URI;

import jp.co.ixrorio.hssdk.Constants;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;

/**
 * サーバ通信関連共通機能
 */
public final class HttpCaller implements Constants {

	/**
	 * No instances are made; both entry points are static.
	 */
	private HttpCaller() {
	}

	/**
	 * 指定のurlにPOSTリクエストを作成して返す。<br>
	 * 
	 * @param urlBase
	 *            ベースとなるurl
	 * @param urlParam
	 *            ベースとなるurlにつける可変のパス
	 * @param nvPairs
	 *            リクエストパラメータ
	 * @return サーバから返ってきたデータ
	 * @throws Exception
	 */
	public static String call(String urlBase, String urlParam, NameValuePair[] nvPairs) throws Exception {
		HttpClientParams clientParams = new HttpClientParams();
		// SimpleHttpConnectionManager serves a single connection for this client, which is built
		// fresh for each call.
		clientParams.setConnectionManagerClass(SimpleHttpConnectionManager.class);
		clientParams.setSoTimeout(TIMEOUT);
		HttpClient client = new HttpClient(clientParams);

		URI uri = new URI(urlBase);
		// Only scheme, host and port are taken from urlBase, and any path in it is dropped, so the
		// full request path must come in urlParam.
		client.getHostConfiguration().setHost(uri.getHost(), uri.getPort(), uri.getScheme());

		PostMethod post = null;
		String response;
		try {
			post = new PostMethod(urlParam);
			post.addParameters(nvPairs);

			int code = client.executeMethod(post);
			// The body is read before the status check so that an error response's body can be put
			// into the exception message.
			response = post.getResponseBodyAsString();

			if (code != HttpURLConnection.HTTP_OK) {
				throw new Exception("unexcepted result: " + code + " " + response);
			}
		} finally {
			if (post != null) {
				// This also runs when executeMethod or the status check throws, so the connection
				// is returned on failure too.
				post.releaseConnection();
			}
		}
		return response;
	}

	/**
	 * 指定のURLにPOSTリクエストを作成して返す。<br>
	 * 
	 * @param urlBase
	 *            ベースとなるurl
	 * @param urlParam
	 *            ベースとなるurlにつける可変のパス
	 * @param json
	 *            RequestBodyの内容の文字列
	 * @return サーバから返ってきたデータ
	 * @throws Exception
	 */
	public static String call(String urlBase, String urlParam, String json) throws Exception {
		HttpClientParams clientParams = new HttpClientParams();
		clientParams.setConnectionManagerClass(SimpleHttpConnectionManager.class);
		clientParams.setSoTimeout(TIMEOUT);
		HttpClient client = new HttpClient(clientParams);

		URI uri = new URI(urlBase);
		client.getHostConfiguration().setHost(uri.getHost(), uri.getPort(), uri.getScheme());

		PostMethod post = null;
		String response;
		try {
			post = new PostMethod(urlParam);
			// The JSON text becomes the raw request body, typed application/json and encoded in
			// UTF-8; nothing is form-encoded.
			StringRequestEntity requestEntity = new StringRequestEntity(json, "application/json", "UTF-8");
			post.setRequestEntity(requestEntity);

			int code = client.executeMethod(post);
			response = post.getResponseBodyAsString();
			Log.d("HSSDK", "HttpCaller.call:code::" + code);

			if (code != HttpURLConnection.HTTP_OK) {
				throw new Exception("unexcepted result: " + code + " " + response);
			}
			// Only a 200 body is URL-decoded as UTF-8; for example "a%20b" becomes "a b" and a
			// literal '+' becomes a space. A malformed escape makes URLDecoder throw
			// IllegalArgumentException, which reaches the caller.
			response = Utils.decodeUTF8(response);
		} finally {
			if (post != null) {
				post.releaseConnection();
			}
		}
		return response;
	}

}
