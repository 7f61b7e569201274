/*
 * Holds the subject, body and recipients of a message-box message, which IxrorioUI passes to
 * URLMaker to build a web screen's URL. The recipients list is stored as given, not copied.
 */
package jp.co.ixrorio.hssdk.opensocial.models;

import java.util.List;

/**
 * メッセージBOXで送るメッセージ（件名、本文、宛先）。
 */
public class Message {

	private final String title;
	private final String body;
	private final String recipient;
	private final List<String> recipients;

	/**
	 * @param recipient 宛先の会員ID（指定時はrecipientsより優先）
	 * @param recipients 宛先の会員IDの一覧
	 */
	public Message(String title, String body, String recipient, List<String> recipients) {
		this.title = title;
		this.body = body;
		this.recipient = recipient;
		this.recipients = recipients;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public String getRecipient() {
		return recipient;
	}

	public List<String> getRecipients() {
		return recipients;
	}
}
