/*
 * Parses a social API answer into a Person taken from its entry object. The id is required, and a
 * missing displayName becomes an empty string.
 */
package jp.co.ixrorio.hssdk.opensocial;

import jp.co.ixrorio.hssdk.opensocial.models.Person;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ソーシャルAPIのレスポンス。
 */
public class Response {

	private final Object entry;

	/** {"entry":{"id":..,"displayName":..}} を読み込みます。 */
	Response(String json) throws JSONException {
		JSONObject person = new JSONObject(json).getJSONObject("entry");
		entry = new Person(person.getString("id"), person.optString("displayName"));
	}

	public Object getEntry() {
		return entry;
	}
}
