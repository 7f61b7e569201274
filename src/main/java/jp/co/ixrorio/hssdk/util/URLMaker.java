/*
 * Builds server addresses for each kind of request named by a ROLE. Each server array holds two
 * hosts indexed by the ordinal of the api's connect-server value, so that enum's order must match
 * the array order. getHost picks the host group and getUrl the path. getStringURL joins them with
 * game info and token values as query parameters. getParameter supplies the same five values as
 * POST parameters, and isExistUrl tests whether a URL contains any known path.
 */
package jp.co.ixrorio.hssdk.util;

import android.util.Log;

import jp.co.ixrorio.hssdk.Constants;
import jp.co.ixrorio.hssdk.api.IxrorioApiImpl;
import jp.co.ixrorio.hssdk.opensocial.models.Message;

import org.apache.commons.httpclient.NameValuePair;

public class URLMaker implements Constants {

	public static final String[] SOCIAL_SERVER = { "https://social.service.example", "https://alpha-social.service.example" };
	public static final String[] TOUCH_SERVER = { "https://touch.service.example", "https://alpha-touch.service.example" };
	public static final String[] LILLIAN_SERVER = { "https://kpi.touch.service.example", "https://alpha-kpi.touch.service.example" };
	public static final String[] OPEN_SERVER = { "https://open.service.example", "https://alpha-open.service.example" };

	/** ROLEによってHostを変える */
	public static String getHost(IxrorioApiImpl api, ROLE role) {
		String result = null;
		switch (role) {
		case ANOTHERGAME:
			// The ordinal must be 0 or 1 for these two-element arrays; for example ordinal 1 picks
			// the second TOUCH_SERVER entry.
			result = TOUCH_SERVER[api.getConnectServer().ordinal()];
			break;
		case LOGIN:
		case AUTOLOGIN:
		case LOGOUT:
		case HANCOINCHARGE:
			result = OPEN_SERVER[api.getConnectServer().ordinal()];
			break;
		case SENDKPI:
			result = LILLIAN_SERVER[api.getConnectServer().ordinal()];
			break;
		default:
			// The default branch sends every role not listed above to the social host, including
			// ENTRY, GAMESTART, SECURITY_TOKEN, MESSAGE and INVITE.
			result = SOCIAL_SERVER[api.getConnectServer().ordinal()];
			break;
		}
		return result;
	}

	/**
	 * Each path starts with '/' and is relative to the host chosen by getHost, so the two can be
	 * joined directly.
	 */
	public static String getUrl(ROLE role) {
		String result = null;
		switch (role) {
		case ANOTHERGAME:
			result = "/game/gamelist.nhn";
			break;
		case LOGIN:
			result = "/login/index.nhn";
			break;
		case AUTOLOGIN:
			result = "/login/autologin.nhn";
			break;
		case LOGOUT:
			result = "/login/logout.nhn";
			break;
		case HANCOINCHARGE:
			result = "/hancoin/buyhancoin/index.nhn";
			break;
		case SENDKPI:
			result = "/kpi/activity.nhn";
			break;
		case ENTRY:
			result = "/entry/index.nhn";
			break;
		case GAMESTART:
			result = "/gamestart.nhn";
			break;
		case SECURITY_TOKEN:
			result = "/security/token.nhn";
			break;
		case MESSAGE:
			result = "/message/mmail/makemail.nhn";
			break;
		case INVITE:
			result = "/invite/index.nhn";
			break;
		}
		return result;
	}

	/**
	 * Query values are appended unencoded in the order gid, tid, v, p, key; for example gid 12
	 * gives "...?gid=12&tid=...", and a null value appears as the text "null".
	 */
	public static String getStringURL(IxrorioApiImpl api, ROLE role) {
		// getUrl returns null for an unmapped role, and string concatenation then puts the text
		// "null" into the URL.
		return getHost(api, role) + getUrl(role)
				+ "?gid=" + api.getGameInfo().get("gid")
				+ "&tid=" + api.getGameInfo().get("tid")
				+ "&v=" + api.getGameInfo().get("v")
				+ "&p=" + api.getToken().loginKey
				+ "&key=" + api.getToken().apiKey;
	}

	/**
	 * param must not be null. An empty title or body adds no parameter, while a present one is
	 * MS932 URL-encoded.
	 */
	public static String getStringURL(IxrorioApiImpl api, ROLE role, Message param) {
		StringBuilder result = new StringBuilder();
		result.append(getStringURL(api, role));
		if (StringUtils.isNotEmpty(param.getTitle())) {
			result.append("&").append("subject").append("=").append(Utils.encodeMS932(param.getTitle()));
		}
		if (StringUtils.isNotEmpty(param.getBody())) {
			result.append("&").append("mailBody").append("=").append(Utils.encodeMS932(param.getBody()));
		}
		// A single non-blank recipient wins and the recipients collection is then ignored.
		// Otherwise each element adds its own parameter, for example two ids a and b give
		// "&recipients=a&recipients=b". Recipient values are not encoded.
		if (StringUtils.isNotBlank(param.getRecipient())) {
			result.append("&").append("recipients").append("=").append(param.getRecipient());
		} else if (param.getRecipients() != null) {
			for (Object recipients : param.getRecipients()) {
				result.append("&").append("recipients").append("=").append(recipients);
			}
		}
		
		Log.d("HSSDK", "URLMaker.getStringURL:param::" + result.toString());
		return result.toString();
	}

	public static boolean isExistUrl(String url) {
		for (int i = 0; i < ROLE.values().length; i++) {
			// The match is a substring test anywhere in url, so "/gamestart.nhn" counts even
			// inside a longer path or the query. Roles with no path are skipped.
			if (getUrl(ROLE.values()[i]) != null && url.contains(getUrl(ROLE.values()[i]))) {
				return true;
			}
		}
		return false;
	}

	public static NameValuePair[] getParameter(IxrorioApiImpl api, ROLE role) {
		// The order is fixed as gid, tid, v, key, p. Values stay raw here, and the form POST in
		// HttpCaller encodes them.
		NameValuePair[] nvList = new NameValuePair[5];
		NameValuePair gid = new NameValuePair("gid", api.getGameInfo().get("gid"));
		nvList[0] = gid;
		NameValuePair tid = new NameValuePair("tid", api.getGameInfo().get("tid"));
		nvList[1] = tid;
		NameValuePair v = new NameValuePair("v", api.getGameInfo().get("v"));
		nvList[2] = v;
		NameValuePair key = new NameValuePair("key", api.getToken().apiKey);
		nvList[3] = key;
		NameValuePair p = new NameValuePair("p", api.getToken().loginKey);
		nvList[4] = p;
		
		// This query text, with a leading '&', is built only for the debug log.
		StringBuilder query = new StringBuilder();
		for (int i = 0; i < nvList.length; i++) {
			query.append("&").append(nvList[i].getName()).append("=").append(nvList[i].getValue());
		}
		Log.d("HSSDK", "URLMaker.getParameter::" + query.toString());
		return nvList;
	}

}
