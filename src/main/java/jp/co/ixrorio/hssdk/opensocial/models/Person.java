/*
 * An immutable social API member with an id and a display name, built by Response from the entry
 * object.
 */
package jp.co.ixrorio.hssdk.opensocial.models;

/**
 * 会員（OpenSocial Person）。
 */
public class Person {

	private final String id;
	private final String displayName;

	public Person(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}
}
