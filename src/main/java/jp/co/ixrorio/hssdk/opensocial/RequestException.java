/*
 * A checked exception that carries only a message, for a failed request.
 */
package jp.co.ixrorio.hssdk.opensocial;

/**
 * リクエスト失敗時にスローされる例外です．
 */
public class RequestException extends Exception {

	private static final long serialVersionUID = 7310870933354125869L;

	/**
	 * 
	 * @param message エラーメッセージ
	 */
	public RequestException(String message){
		super(message);
	}
}
