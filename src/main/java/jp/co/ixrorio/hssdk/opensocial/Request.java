/*
 * An immutable path within the People service, which Client appends to the service's base path.
 */
package jp.co.ixrorio.hssdk.opensocial;

/**
 * Peopleサービスへのリクエスト。
 */
public class Request {

	private final String path;

	/**
	 * @param path Peopleサービス内のパス（例: /@me/@self）
	 */
	public Request(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
