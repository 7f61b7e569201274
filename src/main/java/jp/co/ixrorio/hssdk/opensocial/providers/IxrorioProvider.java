/*
 * Picks the social API host by indexing URLMaker.SOCIAL_SERVER with the server enum's ordinal, so
 * that array must list its hosts in the enum's declaration order. The People path is fixed.
 */
package jp.co.ixrorio.hssdk.opensocial.providers;

import jp.co.ixrorio.hssdk.Constants.CURRENT_SERVER;
import jp.co.ixrorio.hssdk.util.URLMaker;

/**
 * 接続先（本番/ALPHA）とゲームIDから、ソーシャルAPIの接続先を決めます。
 */
public class IxrorioProvider {

	private final CURRENT_SERVER server;
	private final String gameId;

	public IxrorioProvider(CURRENT_SERVER server, String gameId) {
		this.server = server;
		this.gameId = gameId;
	}

	public CURRENT_SERVER getServer() {
		return server;
	}

	public String getGameId() {
		return gameId;
	}

	/** ソーシャルサーバのホスト */
	public String getSocialServer() {
		return URLMaker.SOCIAL_SERVER[server.ordinal()];
	}

	/** Peopleサービスのパス */
	public String getPeoplePath() {
		return "/social/rest/people";
	}
}
