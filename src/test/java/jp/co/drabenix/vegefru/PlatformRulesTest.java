/*
 * Checks the rules the platform SDK follows underneath the PlatformTest flows. These cover the
 * hg:: callback links the login page sends, how auto login handles each XML result, reading
 * deep-link parameters, reuse and renewal of the security token, and a game start the platform
 * refuses. Helpers and member data (ID, P, member, stored, loggedIn, until and others) come from
 * PlatformTest. PlatformServer records the platform calls and answers according to the member,
 * maintenance text or token lifetime it was given.
 */
package jp.co.drabenix.vegefru;

import static jp.co.drabenix.vegefru.PlatformTest.ID;
import static jp.co.drabenix.vegefru.PlatformTest.P;
import static jp.co.drabenix.vegefru.PlatformTest.bar;
import static jp.co.drabenix.vegefru.PlatformTest.button;
import static jp.co.drabenix.vegefru.PlatformTest.loggedIn;
import static jp.co.drabenix.vegefru.PlatformTest.member;
import static jp.co.drabenix.vegefru.PlatformTest.page;
import static jp.co.drabenix.vegefru.PlatformTest.stored;
import static jp.co.drabenix.vegefru.PlatformTest.until;
import static jp.co.drabenix.vegefru.PlatformTest.webShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import java.util.Collections;
import java.util.HashMap;

import jp.co.ixrorio.hssdk.util.URLMaker;
import jp.co.ixrorio.hssdk.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PlatformServer;
import standin.StandInServer;

/** The rules the platform SDK rests on: the hg:: callbacks, token validity, the XML and JSON results. */
@RunWith(RobolectricTestRunner.class)
public class PlatformRulesTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/**
	 * Returns the stored log-in key, or the empty string when none is kept.
	 */
	static String savedKey() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("default", Activity.MODE_PRIVATE).getString("p", "");
	}

	@Test
	public void hgCallbacksOfTheLoginPage() throws Exception {
		member(true);
		TopActivity top = (TopActivity) Host.launch();
		button(top).performClick();
		Host.idle();
		WebView view = top.findViewById(R.id.ixrorio_webview);
		// an ordinary link stays in the page
		assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, StandInServer.baseUrl() + "/login/index.nhn"));
		// An error callback and an unknown one both leave the login page open and the user logged
		// out.
		page(top, "hg::sdk::login::error");
		page(top, "hg::sdk::unknown");
		assertTrue(webShown(top));
		assertEquals("ハンゲーム：未ログイン", bar(top));
		top.findViewById(R.id.ixrorio_web_close).performClick();	// the user's cancel
		Host.idle();
		assertFalse(webShown(top));
		assertFalse(PlatformTest.api(top).isLogin());
		// Cancelling keeps no key.
		assertEquals("", savedKey());
		// the log-in key and member id are URL-encoded (MS932) in the callback
		button(top).performClick();
		Host.idle();
		// The bar turns to logged in, and the id in the callback comes back decoded as ID in the
		// token.
		page(top, "hg::sdk::login::success::%33%30::" + P);
		assertEquals("ハンゲーム：ログイン済み", bar(top));
		assertEquals(ID, PlatformTest.api(top).getToken().userId);

		PlatformTest.api(top).anotherGame();	// a page that fails to load: closed, with the SDK's alert
		Host.idle();
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR_FAILED", PlatformTest.loaded(top));
		Host.idle();
		assertFalse(webShown(top));
		assertEquals(top.getString(R.string.ixrorio_web_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void autoLoginXmlResults() throws Exception {
		stored();	// unknown to the platform: result 10, the stored member is dropped
		TopActivity top = (TopActivity) Host.launch();
		until(() -> bar(top).equals("ハンゲーム：未ログイン"));
		assertEquals("", savedKey());

		member(true);
		PlatformServer.setMaintenance("ただいまメンテナンス中です");	// result 8 with its text
		stored();
		TopActivity again = (TopActivity) Host.launch();
		// Maintenance is shown as a toast with its text, and the stored member is dropped as well.
		until(() -> "ただいまメンテナンス中です".equals(ShadowToast.getTextOfLatestToast()));
		until(() -> bar(again).equals("ハンゲーム：未ログイン"));
		assertEquals("", savedKey());

		PlatformServer.setMaintenance(null);
		URLMaker.OPEN_SERVER[0] = "http://127.0.0.1:1";	// no answer (-99): the member is kept
		stored();
		TopActivity third = (TopActivity) Host.launch();
		until(() -> bar(third).equals("ハンゲーム：未ログイン"));
		// With no answer the key survives, even though no login happened.
		assertEquals(P, savedKey());
		assertFalse(PlatformTest.api(third).isLogin());

		URLMaker.OPEN_SERVER[0] = StandInServer.baseUrl();	// the result follows a name given twice
		StandInServer.handle("/login/autologin.nhn", request -> new StandInServer.Reply(200, "text/xml",
				"<response><news>a</news><news>b</news><result>1</result></response>"));
		// The key kept by the previous step is used again, and repeated news elements before
		// result do not stop result 1 from being read.
		TopActivity fourth = (TopActivity) Host.launch();
		until(() -> bar(fourth).equals("ハンゲーム：ログイン済み"));
	}

	@Test
	public void aLinkWithOneParameterIsRead() {
		HashMap<String, String> params = new HashMap<String, String>();
		Utils.setUriParams(Uri.parse("vegefru://start?mid=1004"), params);
		assertEquals("1004", params.get("mid"));
	}

	@Test
	public void securityTokenReusedWhileValidThenRenewed() throws Exception {
		member(true);
		// Sets the token lifetime to 5000 ms.
		PlatformServer.setExpires(5000);
		TopActivity top = loggedIn();
		PlatformTest.startGame(top);
		int starts = Collections.frequency(PlatformServer.calls(), "/gamestart.nhn");
		top.findViewById(R.id.title_btn1).performClick();	// valid: no new game start
		// The second start still makes its own makeRequest call, two in all, without a new game
		// start.
		until(() -> Collections.frequency(PlatformServer.calls(), "/gadgets/makeRequest") == 2);
		assertEquals(starts, Collections.frequency(PlatformServer.calls(), "/gamestart.nhn"));
		Thread.sleep(2600);	// past half its life, before the timer's refresh runs
		top.findViewById(R.id.title_btn1).performClick();
		// Past half its lifetime, the next click renews the token with one more game start.
		until(() -> Collections.frequency(PlatformServer.calls(), "/gamestart.nhn") == starts + 1);
	}

	@Test
	public void startRefusedByThePlatform() throws Exception {
		member(true);
		TopActivity top = loggedIn();
		// Builds the key from P, the device id and the app secret, and the logout call below sends
		// it.
		String key = Utils.getApiKey(P, Utils.getDeviceID(top), "YOUR_APP_SECRET");
		PlatformTest.get(StandInServer.baseUrl() + "/login/logout.nhn?p=" + P + "&key=" + key);	// logged out elsewhere
		// The refused start shows an alert ending in error code 330, and no game screen is
		// started.
		PlatformTest.start(top);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("エラーコード:330"));
		assertNull(shadowOf(top).getNextStartedActivity());
	}
}
