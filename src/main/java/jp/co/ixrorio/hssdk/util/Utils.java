/*
 * Holds static helpers used across the library: MS932 and UTF-8 URL encoding and decoding, hex and
 * MD5 conversion for building the API key, and conversion of JSON and XML responses into maps and
 * lists. It also checks token expiry, parses URI query strings, reads the device id and checks
 * whether a package is installed. Several helpers absorb exceptions and return a fallback, for
 * example the input string when an encoding is unsupported or an empty array for MD5. The JSON
 * converters recurse with a depth counter and stop past level 100.
 */
package jp.co.ixrorio.hssdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.ixrorio.hssdk.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Utils implements Constants {

	/** HTTP_ENCODE */
	public static final String ENCODING = "MS932";
	public static final String ENCODING_UTF8 = "UTF-8";

	/** 開発機deviceID */
	private static final String DEVEL_DEVICE_ID = "spsotest01tid";

	/** MS932用のデコード */
	public static String decodeMS932(String value) {
		String result = value;
		try {
			// The input comes back unchanged only if the charset is unsupported; a malformed
			// escape throws IllegalArgumentException, which is not caught. The other three coders
			// behave the same way.
			result = URLDecoder.decode(value, ENCODING);
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	/** UTF8用のデコード */
	public static String decodeUTF8(String value) {
		String result = value;
		try {
			result = URLDecoder.decode(value, ENCODING_UTF8);
		} catch (UnsupportedEncodingException e) {
		}
		return result;

	}

	/** MS932用のエンコード */
	public static String encodeMS932(String value) {
		String result = value;
		try {
			// A space becomes '+' rather than %20, for example "a b" gives "a+b", and non-ASCII
			// characters become escapes of their MS932 bytes.
			result = URLEncoder.encode(value, ENCODING);
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	/** UTF-8用のエンコード */
	public static String encodeUTF8(String value) {
		String result = value;
		try {
			result = URLEncoder.encode(value, ENCODING_UTF8);
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	/** HEX文字列をByte配列に変換 */
	public static byte[] hexToByteArray(String hex) {
		// Two hex digits make one byte, for example "0aFF" gives {0x0a, (byte) 0xff}. An odd
		// trailing digit is ignored because the length is halved with rounding down, and a non-hex
		// digit throws NumberFormatException.
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) (Integer.parseInt(hex.substring(i * 2, (i + 1) * 2), 16) & 0xff);
		}
		return result;
	}

	/** 端末IDをandroidIdから取得する。 */
	public static String getDeviceID(Context context) {
		String result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (result == null) {
			// Used when the system returns no ANDROID_ID.
			result = DEVEL_DEVICE_ID;
		}
		return result;
	}

	/** バイト配列の16進数表記文字列を生成 */
	public static String toHexString(byte[] data) {
		StringBuilder result = new StringBuilder(data.length * 2);
		for (byte eachData : data) {
			// Masking with 0xff maps a negative byte into 0 to 255, so every byte gives exactly
			// two upper-case digits; for example -1 gives "FF".
			result.append(String.format("%02X", eachData & 0xff));
		}
		return result.toString();
	}

	/** MD5のハッシュ値をパラメータStringから生成 */
	public static byte[] md5(String input) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset. Any failure returns an empty array,
			// which toHexString turns into an empty string.
			return md.digest(input.getBytes());
		} catch (Exception exception) {
			return new byte[0];
		}
	}

	/** ApiKeyをあらかじめ指定された公開IDとAppSecretKeyとGameKeyから生成する */
	public static String getApiKey(String publisherID, String appSecretKey, String gameKey) {
		// The three strings are joined without a separator, hashed with MD5 and printed as 32
		// upper-case hex digits.
		return Utils.toHexString(Utils.md5(publisherID + appSecretKey + gameKey));
	}

	public static String mapToJson(Map params) {
		JSONObject json = new JSONObject(params);
		return json.toString();
	}

	public static Map<String, Object> jsonToMap(JSONObject json, int depth) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		// Past depth 100, or for null input, this returns an error map with result R_ERROR instead of
		// throwing.
		if (json == null || depth > 100) {
			result.put("result", R_ERROR);
			result.put("errorMessage", "Return Data is NULL");
		} else {
			Iterator<?> iterator = json.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				Object value = json.get(key);

				if (value instanceof JSONObject) {
					Map<String, Object> inObj = jsonToMap((JSONObject) value, depth + 1);
					// containsValue looks at every value of the nested map, so any nested object
					// holding "json.date" as a value becomes a Date. Its millisecond time is
					// parsed from the "json.expansion@value" entry, which must be a String or the
					// cast throws; for example "0" gives the epoch.
					if (inObj.containsValue("json.date")) {
						result.put(key, new Date(Long.parseLong((String) inObj.get("json.expansion@value"))));
					} else {
						result.put(key, inObj);
					}
				} else if (value instanceof JSONArray) {
					// Arrays recurse with the depth raised too, so the limit of 100 counts objects
					// and arrays together.
					result.put(key, jsonToList((JSONArray) value, depth + 1));
				} else {
					result.put(key, value);
				}
			}
		}
		return result;
	}

	public static List<Map<String, Object>> jsonToList(JSONArray json, int depth) throws Exception {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		// Past depth 100, or for null input, an empty list comes back, unlike the error map from
		// jsonToMap.
		if (json != null && depth <= 100) {
			int size = json.length();

			for (int i = 0; i < size; i++) {
				Object value = json.get(i);

				if (value instanceof JSONObject) {
					result.add(jsonToMap((JSONObject) value, depth + 1));
				} else if (value instanceof JSONArray) {
					// Generic casts are erased at runtime, so nested lists and plain values are
					// stored as they are despite the Map element type, and callers must check each
					// element's real type.
					result.add((Map<String, Object>) jsonToList((JSONArray) value, depth + 1));
				} else {
					result.add((Map<String, Object>) value);
				}
			}
		}
		return result;
	}

	/** XMLの解析 */
	public static HashMap<String, Object> parseXML(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 外部エンティティを解決しない
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception e) {
			// 非対応のパーサではそのまま続行する
		}
		// With the DOCTYPE feature accepted, any document that declares a DOCTYPE fails to parse.
		factory.setExpandEntityReferences(false);
		DocumentBuilder db = factory.newDocumentBuilder();
		Document doc = db.parse(new InputSource(new StringReader(xml)));
		// Only direct children of the root are walked, and these include whitespace text nodes,
		// which are stored under the DOM name "#text".
		NodeList children = doc.getDocumentElement().getChildNodes();
		HashMap<String, Object> result = new HashMap<String, Object>();
		for (int idx = 0; idx < children.getLength(); idx++) {
			Node node = children.item(idx);
			// getElementsByTagName searches the whole document, so deeper elements with the same
			// name also count and end up in the list.
			NodeList nl = doc.getElementsByTagName(node.getNodeName());
			// A name that appears more than once becomes a list of every matching element, except
			// "cardnum". For cardnum and for unique names each child is put directly, so a later
			// duplicate overwrites the earlier entry.
			if (nl.getLength() > 1 && !"cardnum".equals(node.getNodeName())) {
				if (result.containsKey(node.getNodeName())) {
					// Already collected at the first child of that name.
					continue;
				}
				List<Object> list = new ArrayList<Object>();
				for (int j = 0; j < nl.getLength(); j++) {
					Object obj = nodeToMap(nl.item(j));
					list.add(obj);
				}
				result.put(node.getNodeName(), list);
			} else {
				Object obj = nodeToMap(node);
				result.put(node.getNodeName(), obj);
			}
		}
		Log.d("HSSDK", "Utils.parseXml:result::" + result);
		return result;
	}

	/** 解析したXMLをMapに変換 */
	private static Object nodeToMap(Node node) {
		// More than one child node means a structured element, and each child maps its name to the
		// node value of its first child; for example <a><b>1</b><c>2</c></a> gives {b=1, c=2}.
		// Otherwise the first child's value is returned: <a>x</a> gives "x", an element with one
		// child element gives null, and an empty one gives "".
		if (node.getChildNodes().getLength() > 1) {
			Map<String, Object> map = new HashMap<String, Object>();
			NodeList children = node.getChildNodes();
			for (int idx = 0; idx < children.getLength(); idx++) {
				Node childNode = children.item(idx);

				if (childNode.getFirstChild() != null) {
					// Deeper levels are not walked: a child that holds elements maps to its first
					// child's node value, which is null for an element.
					map.put(childNode.getNodeName(), childNode.getFirstChild().getNodeValue());
				} else {
					map.put(childNode.getNodeName(), "");
				}
			}
			return map;
		} else {
			if (node.getFirstChild() != null) {
				return node.getFirstChild().getNodeValue();
			} else {
				return "";
			}

		}
	}

	/**
	 * 有効なトークンかを判定する
	 * 
	 * @param apiKey
	 *            テスト対象のトークン
	 * @param expire
	 *            有効期限
	 * 
	 * @return true:有効なトークン/false:無効なトークン
	 */
	public static boolean isValidToken(String apiKey, long expire) {
		// API Key が空の場合は無効なトークンとする
		if (StringUtils.isEmpty(apiKey)) {
			return false;
		}

		// 有効期限判定(有効期限よりも前の場合は有効)
		if (Calendar.getInstance().getTimeInMillis() <= expire) {
			// The token still counts as valid when the current time equals expire to the
			// millisecond.
			return true;
		}

		return false;
	}

	/**
	 * URIのクエリパラメータを解析してMAPに格納する
	 * 
	 * @param uri
	 *            about:blankなどの空UrlもしくはURL
	 * @param uriParams
	 *            パース後のパラメータMAP
	 */
	public static void setUriParams(Uri uri, HashMap<String, String> uriParams) {
		if (uri == null) {
			return;
		}
		try {
			Log.d("HSSDK", "URI-PATH " + uri.buildUpon().clearQuery().build());

			// クエリ部分を取得
			String[] paramSplitA = uri.toString().split("\\?");
			// Splitting on every '?' means only the text between the first and second '?' is
			// parsed. A fragment after '#' stays attached to the last value.
			if (paramSplitA == null || paramSplitA.length < 2 || paramSplitA[1].length() == 0) {
				return;
			}

			// 「&」でパラメータ(key=value)別を取得
			String[] params = paramSplitA[1].split("&");
			if (params == null || params.length < 1) {
				return;
			}

			int ivalue = 0;
			String key = "";
			String value = "";
			for (String param : params) {
				// A piece shorter than two characters cannot hold both a key and '=', so it is
				// skipped.
				if (param.length() < 2) {
					continue;
				}
				ivalue = param.indexOf("=");
				if (ivalue < 0) {
					continue;
				}

				key = param.substring(0, ivalue);
				// Only the value is decoded, and the key is kept as written. Splitting at the
				// first '=' keeps any later ones in the value; for example "a=b=c" gives b=c.
				value = Uri.decode(param.substring(ivalue + 1));
				if (key.length() == 0) {
					continue;
				}
				// An empty value is stored as null, so "a=" maps a to null, while "=b" was skipped
				// above for its empty key.
				if (value.length() == 0) {
					uriParams.put(key, null);
				} else {
					uriParams.put(key, value);
				}
			}
		} catch (Exception e) {
			// An exception stops parsing, but entries already put into uriParams remain.
			Log.e("HSSDK", "Tools:setUriParams Exception. " + e.getMessage());
		}
	}

	/**
	 * 指定のパッケージのアプリがインストール済みかチェックする
	 * 
	 * @param activity
	 *            コンテキストとなるactivity
	 * @param packageName
	 *            パッケージ名
	 * @return true=あり false=なし
	 */
	public static boolean isExistPackage(Activity activity, String packageName) {

		if (StringUtils.isEmpty(packageName)) {
			return false;
		}

		PackageManager packageManager = activity.getPackageManager();
		ApplicationInfo info = null;

		try {
			// getApplicationInfo throws NameNotFoundException for a package that is not installed,
			// which leaves info null and gives false.
			info = packageManager.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (info != null) {
			return true;
		}
		return false;
	}
}
