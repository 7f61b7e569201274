/*
 * Stand-in for the game server of Vegefru (gadget, guest, permission and policy pages), which is
 * not here. It answers on the stand-in server under the paths the engine stand-in names
 * (stubs/engine/vegefru.c), as TopActivity parses the answers: "key=value&...".
 *
 * It keeps its viewers and guests in memory; each install() starts them afresh.
 * - Viewers (opensocial_viewer_id on the gadget path): a request from the platform's container
 *   (its gadget proxy, which sends opensocial_owner_id too) makes its viewer known; a debug
 *   build's bare request takes every positive id as a development account, and answers res=-1 for
 *   any other id and for an id that the run has made unknown with forget(). A known viewer has not granted the game permission (res=5) until the permission
 *   page is requested with its id as uid; then res=1 with its uid and name.
 * - Guests: the guest path registers a new guest (res=1&guest_id=...); the gadget path with
 *   guest_id looks it up (res=1&new=1 until named, then res=1&new=0&uid=...&name=...; res=-1 for
 *   an unknown id); with guest_name too it names it (res=-2 outside 3-12 half-width letters and
 *   digits or 2-6 full-width characters, res=-3 for a forbidden word).
 */
package standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class GameServer {

	public static final String GADGET = "/vegefru/gadget";
	public static final String GUEST = "/vegefru/guest";
	public static final String PERMISSION = "/vegefru/permission";
	public static final String POLICY = "/vegefru/policy";

	private static final String[] FORBIDDEN = { "fuck", "shit", "死ね", "殺す" };

	/** A player of the game: its game user id and name (null until a guest is named). */
	private static final class Player {
		final String uid;
		String name;

		Player(String uid, String name) {
			this.uid = uid;
			this.name = name;
		}
	}

	private static Set<String> members;
	private static Set<String> forgotten;
	private static Map<String, Player> viewers;
	private static Map<String, Player> guests;
	private static int lastUid;

	private GameServer() {
	}

	/** Registers the game server's paths with fresh viewers and guests. */
	public static synchronized void install() {
		members = new HashSet<String>();
		forgotten = new HashSet<String>();
		viewers = new HashMap<String, Player>();
		guests = new HashMap<String, Player>();
		lastUid = 100000;
		StandInServer.handle(GADGET, request -> StandInServer.Reply.text(gadget(request)));
		StandInServer.handle(GUEST, request -> StandInServer.Reply.text(register()));
		StandInServer.handle(PERMISSION, request -> grant(request.param("uid")));
		StandInServer.handle(POLICY, request -> page("プライバシーポリシー",
				"本ゲームは、ゲームの提供に必要な範囲でのみ利用者の情報を利用します。"));
	}

	private static synchronized String gadget(StandInServer.Request request) {
		String guestId = request.param("guest_id");
		if (!guestId.isEmpty()) {
			Player guest = guests.get(guestId);
			if (guest == null) {
				return "res=-1";
			}
			if (request.params.containsKey("guest_name")) {
				return name(guest, request.param("guest_name"));
			}
			return guest.name == null ? "res=1&new=1" : "res=1&new=0&uid=" + guest.uid + "&name=" + guest.name;
		}
		String viewerId = request.param("opensocial_viewer_id");
		if (!viewerId.isEmpty() && request.params.containsKey("opensocial_owner_id")) {
			members.add(viewerId);
		}
		if (!known(viewerId)) {
			return "res=-1";
		}
		Player viewer = viewers.get(viewerId);
		if (viewer == null) {
			return "res=5";
		}
		return "res=1&uid=" + viewer.uid + "&name=" + viewer.name;
	}

	/** The server no longer knows this development account. */
	public static synchronized void forget(String viewerId) {
		forgotten.add(viewerId);
	}

	private static boolean known(String viewerId) {
		if (members.contains(viewerId)) {
			return true;
		}
		try {
			return Integer.parseInt(viewerId) > 0 && !forgotten.contains(viewerId);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static synchronized String register() {
		String guestId = UUID.randomUUID().toString().replace("-", "");
		guests.put(guestId, new Player(String.valueOf(++lastUid), null));
		return "res=1&guest_id=" + guestId;
	}

	private static String name(Player guest, String name) {
		boolean halfWidth = name.matches("[A-Za-z0-9]{3,12}");
		boolean fullWidth = name.codePointCount(0, name.length()) >= 2 && name.codePointCount(0, name.length()) <= 6
				&& name.codePoints().allMatch(c -> c > 0x7f && (c < 0xff61 || c > 0xff9f));
		if (!halfWidth && !fullWidth) {
			return "res=-2";
		}
		String lower = name.toLowerCase(Locale.ROOT);
		for (String word : FORBIDDEN) {
			if (lower.contains(word)) {
				return "res=-3";
			}
		}
		guest.name = name;
		return "res=1&uid=" + guest.uid + "&name=" + name;
	}

	private static synchronized StandInServer.Reply grant(String viewerId) {
		if (!known(viewerId)) {
			return page("エラー", "このアカウントは登録されていません。");
		}
		if (!viewers.containsKey(viewerId)) {
			viewers.put(viewerId, new Player(String.valueOf(++lastUid), "プレイヤー" + viewerId));
		}
		return page("許可しました", "ゲームへのアクセスを許可しました。<a href=\"vegefru://close\">とじる</a>");
	}

	private static StandInServer.Reply page(String title, String text) {
		return new StandInServer.Reply(200, "text/html; charset=UTF-8", "<html><head><meta charset=\"UTF-8\"><title>"
				+ title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>");
	}
}
