/*
 * Builds People service requests; getViewer targets the logged-in member's own record.
 */
package jp.co.ixrorio.hssdk.opensocial.services;

import jp.co.ixrorio.hssdk.opensocial.Request;

/**
 * Peopleサービスへのリクエストを作ります。
 */
public class PeopleService {

	private PeopleService() {
	}

	/** 閲覧者（ログイン中の会員）を取得するリクエスト */
	public static Request getViewer() {
		return new Request("/@me/@self");
	}
}
