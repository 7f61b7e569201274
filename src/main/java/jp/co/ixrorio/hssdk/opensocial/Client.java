/*
 * Sends one request to the social API server. Each call reads the current member token from the
 * security scheme and adds it as five query pairs. It fetches JSON from the provider's social
 * host, at the People path plus the request's own path, and parses that JSON into a Response.
 */
package jp.co.ixrorio.hssdk.opensocial;

import jp.co.ixrorio.hssdk.SdkResource;
import jp.co.ixrorio.hssdk.opensocial.auth.IxrorioSecurityTokenScheme;
import jp.co.ixrorio.hssdk.opensocial.auth.IxrorioSecurityTokenScheme.Token;
import jp.co.ixrorio.hssdk.opensocial.providers.IxrorioProvider;
import jp.co.ixrorio.hssdk.util.HttpCaller;

import org.apache.commons.httpclient.NameValuePair;

/**
 * ソーシャルAPIサーバと通信します。
 */
public class Client {

	private final IxrorioProvider provider;
	private final IxrorioSecurityTokenScheme scheme;

	public Client(IxrorioProvider provider, IxrorioSecurityTokenScheme scheme) {
		this.provider = provider;
		this.scheme = scheme;
	}

	/**
	 * リクエストを送信します。
	 *
	 * @throws RequestException 通信失敗、または応答が読めない場合
	 */
	public Response send(Request request) throws RequestException {
		// The scheme must already hold a token before send is called. The token is read again on
		// every call, so a new token applies to the next request.
		Token token = scheme.getRequestToken();
		// URLMaker.getParameterと同じ5項目を付ける
		NameValuePair[] nvList = {
			new NameValuePair("gid", token.gameId),
			new NameValuePair("tid", token.terminalId),
			new NameValuePair("v", SdkResource.sdkVersion),
			new NameValuePair("key", token.apiKey),
			new NameValuePair("p", token.loginKey),
		};
		try {
			String json = HttpCaller.call(provider.getSocialServer(), provider.getPeoplePath() + request.getPath(), nvList);
			return new Response(json);
		} catch (Exception e) {
			throw new RequestException(e.toString());
		}
	}
}
