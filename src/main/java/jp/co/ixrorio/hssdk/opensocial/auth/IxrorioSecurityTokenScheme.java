/*
 * Holds the one member token that Client reads for each social API request. The token's fields are
 * public and can be changed, and the constructor leaves terminalId null until it is assigned
 * directly.
 */
package jp.co.ixrorio.hssdk.opensocial.auth;

/**
 * ソーシャルAPIへのリクエストに付ける認証情報（ログインキーとApiKey）を保持します。
 */
public class IxrorioSecurityTokenScheme {

	/**
	 * 会員の認証情報。
	 */
	public static class Token {
		public String loginKey;
		public String apiKey;
		public String gameId;
		public String userId;
		public String terminalId;

		public Token(String loginKey, String apiKey, String gameId, String userId) {
			this.loginKey = loginKey;
			this.apiKey = apiKey;
			this.gameId = gameId;
			this.userId = userId;
		}
	}

	private Token requestToken;

	public void setRequestToken(Token requestToken) {
		this.requestToken = requestToken;
	}

	public Token getRequestToken() {
		return requestToken;
	}
}
