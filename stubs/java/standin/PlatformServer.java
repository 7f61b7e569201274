/*
 * Stand-in for the game platform's servers (the open, social and touch servers and the gadget
 * container), which are not here. It answers on the stand-in server as the platform SDK
 * (jp.co.ixrorio.hssdk) reads the answers:
 * - /login/autologin.nhn, /login/logout.nhn: XML <response><result>..</result></response>;
 *   result 1 for a member known by p and key (log-out then ends that login key), 10 otherwise,
 *   8 with an error text while in maintenance.
 * - /gamestart.nhn, /security/token.nhn: JSON result, token, container, gadget, expires (ms);
 *   result 2 while the member has not accepted the entry page, 10 for an unknown member.
 * - /entry/index.nhn: the entry (terms) page; requested with agree=1 it records the acceptance.
 * - /social/rest/people/@me/@self: the member named by p and key as an OpenSocial person.
 * - /gadgets/makeRequest: the gadget proxy; for a valid security token (st = container:token) it
 *   calls the given url with the member as opensocial_viewer_id and wraps the answer as
 *   'throw 1; < don't be evil' >{"url":{"rc":..,"body":..}}'.
 * Members are kept in memory: none until a run adds one (addMember); install() starts afresh.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.ixrorio.hssdk.internal.ConnectProxyServer;
import jp.co.ixrorio.hssdk.util.URLMaker;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlatformServer {

	public static final String CONTAINER = "ixrorio";
	public static final String PROXY_PREFIX = "throw 1; < don't be evil' >";

	private static final class Member {
		final String id;
		final String name;
		String p;
		final String key;
		boolean entered;

		Member(String id, String name, String p, String key, boolean entered) {
			this.id = id;
			this.name = name;
			this.p = p;
			this.key = key;
			this.entered = entered;
		}
	}

	private static final class Issued {
		final Member member;
		final long until;

		Issued(Member member, long until) {
			this.member = member;
			this.until = until;
		}
	}

	private static List<Member> members;
	private static Map<String, Issued> tokens;
	private static long expires;
	private static String maintenance;
	private static List<String> calls;

	private PlatformServer() {
	}

	/** Registers the platform's paths with no members, and points the SDK's server arrays here. */
	public static synchronized void install() {
		members = new ArrayList<Member>();
		tokens = new HashMap<String, Issued>();
		expires = 60 * 60 * 1000;
		maintenance = null;
		calls = new ArrayList<String>();
		String base = StandInServer.baseUrl();
		for (String[] servers : new String[][] { URLMaker.SOCIAL_SERVER, URLMaker.TOUCH_SERVER, URLMaker.OPEN_SERVER, URLMaker.LILLIAN_SERVER,
				ConnectProxyServer.GADGET_SERVER }) {
			for (int i = 0; i < servers.length; i++) {
				servers[i] = base;
			}
		}
		StandInServer.handle("/login/autologin.nhn", request -> xml(login(request, false)));
		StandInServer.handle("/login/logout.nhn", request -> xml(login(request, true)));
		StandInServer.handle("/gamestart.nhn", PlatformServer::token);
		StandInServer.handle("/security/token.nhn", PlatformServer::token);
		StandInServer.handle("/entry/index.nhn", PlatformServer::entry);
		StandInServer.handle("/social/rest/people", PlatformServer::people);
		StandInServer.handle("/gadgets/makeRequest", PlatformServer::makeRequest);
	}

	/** Adds a member with its login key p and api key; entered: it has accepted the entry page. */
	public static synchronized void addMember(String id, String name, String p, String key, boolean entered) {
		members.add(new Member(id, name, p, key, entered));
	}

	/** Lifetime in ms of the security tokens issued from now on. */
	public static synchronized void setExpires(long ms) {
		expires = ms;
	}

	/** Puts the platform in maintenance with this text (null: out of it). */
	public static synchronized void setMaintenance(String text) {
		maintenance = text;
	}

	/** The paths called so far, in order. */
	public static synchronized List<String> calls() {
		return new ArrayList<String>(calls);
	}

	private static synchronized Member member(StandInServer.Request request) {
		calls.add(request.path);
		for (Member member : members) {
			if (member.p != null && member.p.equals(request.param("p")) && member.key.equals(request.param("key"))) {
				return member;
			}
		}
		return null;
	}

	private static synchronized String login(StandInServer.Request request, boolean logout) {
		Member member = member(request);
		if (maintenance != null) {
			return "<result>8</result><error>" + maintenance + "</error>";
		}
		if (member == null) {
			return "<result>10</result>";
		}
		if (logout) {
			member.p = null;
			tokens.values().removeIf(issued -> issued.member == member);
		}
		return "<result>1</result>";
	}

	private static StandInServer.Reply xml(String content) {
		return new StandInServer.Reply(200, "text/xml; charset=UTF-8",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + content + "</response>");
	}

	private static StandInServer.Reply json(JSONObject json) {
		return new StandInServer.Reply(200, "application/json; charset=UTF-8", json.toString());
	}

	private static synchronized StandInServer.Reply token(StandInServer.Request request) {
		Member member = member(request);
		JSONObject json = new JSONObject();
		try {
			if (member == null) {
				json.put("result", 10).put("errorMessage", "ログインしていません。");
			} else if (!member.entered) {
				json.put("result", 2);
			} else {
				String token = UUID.randomUUID().toString().replace("-", "");
				tokens.put(token, new Issued(member, System.currentTimeMillis() + expires));
				json.put("result", 1).put("token", token).put("container", CONTAINER)
						.put("gadget", StandInServer.baseUrl() + "/gadgets/" + request.param("gid") + ".xml")
						.put("expires", expires);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json(json);
	}

	private static synchronized StandInServer.Reply entry(StandInServer.Request request) {
		Member member = member(request);
		if (member == null) {
			return page("ログインしていません。", "hg::sdk::entry::error");
		}
		if ("1".equals(request.param("agree"))) {
			member.entered = true;
			return page("利用規約に同意しました。", "hg::sdk::entry::success");
		}
		return page("利用規約に同意してゲームを開始しますか？", "?agree=1&p=" + member.p + "&key=" + member.key);
	}

	private static StandInServer.Reply page(String text, String link) {
		return new StandInServer.Reply(200, "text/html; charset=UTF-8", "<html><head><meta charset=\"UTF-8\"></head>"
				+ "<body><p>" + text + "</p><a href=\"" + link + "\">OK</a></body></html>");
	}

	private static StandInServer.Reply people(StandInServer.Request request) {
		Member member = member(request);
		if (member == null || !request.path.endsWith("/@me/@self")) {
			return new StandInServer.Reply(401, "text/plain", "unauthorized");
		}
		try {
			return json(new JSONObject().put("entry", new JSONObject().put("id", member.id).put("displayName", member.name)));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static StandInServer.Reply makeRequest(StandInServer.Request request) throws IOException {
		Member viewer;
		synchronized (PlatformServer.class) {
			calls.add(request.path);
			String st = request.param("st");
			Issued issued = st.startsWith(CONTAINER + ":") ? tokens.get(st.substring(CONTAINER.length() + 1)) : null;
			if (issued == null || issued.until < System.currentTimeMillis()) {
				return new StandInServer.Reply(401, "text/plain", "invalid security token");
			}
			viewer = issued.member;
		}
		String url = request.param("url");
		String id = URLEncoder.encode(viewer.id, "UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?")
				+ "opensocial_viewer_id=" + id + "&opensocial_owner_id=" + id).openConnection();
		String method = request.param("httpMethod").isEmpty() ? "GET" : request.param("httpMethod");
		connection.setRequestMethod(method);
		if ("POST".equals(method)) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(request.param("postData").getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		int rc = connection.getResponseCode();
		InputStream in = rc < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(body);
			in.close();
		}
		try {
			JSONObject answer = new JSONObject().put("rc", rc).put("body", body.toString("UTF-8"));
			return new StandInServer.Reply(200, "application/json; charset=UTF-8",
					PROXY_PREFIX + new JSONObject().put(url, answer).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
