/*
 * Drives the platform SDK inside the app under Robolectric against PlatformServer and
 * StandInServer, covering login, logout, the entry page, token refresh, the shop, message and
 * invite screens, other games, the launcher and exit dialogs, and card notices. Helpers register a
 * member on the server, seed the stored credentials, launch the title through Host, and then poll
 * with until. until idles the main looper between real sleeps so that background HTTP replies can
 * land. The SDK's web screen is played by feeding "hg::sdk::" URLs to its WebViewClient. Started
 * activities are read from the title's shadow.
 */
package jp.co.drabenix.vegefru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.ixrorio.hssdk.api.IxrorioApiImpl;
import jp.co.ixrorio.hssdk.opensocial.models.Message;
import jp.co.ixrorio.hssdk.ui.ImacolleUI;
import jp.co.ixrorio.hssdk.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.Engine;
import standin.PlatformServer;
import standin.StandInServer;

/** The platform SDK on the platform stand-in, from the start. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

	/**
	 * ID is the member's user id and P its "p" value; both go to PlatformServer and the stored
	 * preferences, and the success URLs carry them back.
	 */
	static final String ID = "30", P = "P30";

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/** The platform knows the member (its api key as this device and game make it). */
	static void member(boolean entered) {
		// The key is built from P, this Robolectric application's device ID and the app secret, so
		// it matches what the SDK derives here; member(false) makes starting the game pass through
		// the entry page.
		String key = Utils.getApiKey(P, Utils.getDeviceID(RuntimeEnvironment.getApplication()), "YOUR_APP_SECRET");
		PlatformServer.addMember(ID, "ベジ太郎", P, key, entered);
	}

	/** Credentials stored as a launcher hands them over (IxrorioFirstCall). */
	static void stored() {
		// commit writes synchronously, so the values are already there when Host.launch starts the
		// title.
		RuntimeEnvironment.getApplication().getSharedPreferences("default", Activity.MODE_PRIVATE).edit()
				.putString("p", P).putString("key", "pending").putString("userId", ID).commit();
	}

	static TopActivity loggedIn() throws Exception {
		stored();
		TopActivity top = (TopActivity) Host.launch();
		// Logging in needs the SDK's background check against the server, so this waits, failing
		// after about 5 s.
		until(() -> bar(top).equals("ハンゲーム：ログイン済み"));
		return top;
	}

	static IxrorioApiImpl api(TopActivity top) {
		// The cast reaches isLogin, logoutNoDialog, getGameInfo and the other calls these tests
		// make.
		return (IxrorioApiImpl) top.getIxrorioInstance();
	}

	static String bar(Activity top) {
		return ((TextView) top.findViewById(R.id.ixrorio_bar_text)).getText().toString();
	}

	static TextView button(Activity top) {
		return (TextView) top.findViewById(R.id.ixrorio_bar_button);
	}

	static boolean webShown(Activity top) {
		return top.findViewById(R.id.ixrorio_web).getVisibility() == View.VISIBLE;
	}

	static String loaded(Activity top) {
		// Reads the last URL the SDK loaded into its WebView from the Robolectric shadow.
		return shadowOf((WebView) top.findViewById(R.id.ixrorio_webview)).getLastLoadedUrl();
	}

	/** The page in the SDK's web screen navigates to this URL. */
	static void page(Activity top, String url) {
		WebView view = top.findViewById(R.id.ixrorio_webview);
		// true means the SDK took the URL itself rather than letting the WebView load it; the idle
		// then runs whatever the SDK posted.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
		Host.idle();
	}

	static String get(String url) throws Exception {
		// This is a blocking GET on the calling thread, read whole as UTF-8, and is also used just
		// to change server state, such as permission or agreement.
		return new String(new URL(url).openStream().readAllBytes(), "UTF-8");
	}

	static void until(BooleanSupplier condition) throws InterruptedException {
		// 250 rounds with 20 ms sleeps give about 5 s; idling first lets a condition already met
		// after queued work return at once.
		for (int i = 0; i < 250; i++) {
			Host.idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("waited in vain");
	}

	static AlertDialog dialog() {
		Host.idle();
		// The cast expects the latest dialog to be an AlertDialog.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void click(AlertDialog dialog, int which) {
		// which is a DialogInterface button constant; idling runs the work the click posts.
		dialog.getButton(which).performClick();
		Host.idle();
	}

	/** Start on the title while logged in; the member's game data is installed, the game permitted. */
	static void start(TopActivity top) throws Exception {
		new File(top.getDir("data", Activity.MODE_PRIVATE), "game.dat").createNewFile();
		get(StandInServer.baseUrl() + "/vegefru/permission?uid=" + ID);
		// The permission GET before the click means the server already permits ID when the title
		// asks.
		top.findViewById(R.id.title_btn1).performClick();
	}

	static Intent startGame(TopActivity top) throws Exception {
		start(top);
		return game(top);
	}

	/** The game screen that the title started. */
	static Intent game(TopActivity top) throws Exception {
		// peek leaves the intent queued; the next line removes it, so later checks see only newer
		// starts.
		until(() -> shadowOf(top).peekNextStartedActivity() != null);
		Intent game = shadowOf(top).getNextStartedActivity();
		assertEquals(VegefruActivity.class.getName(), game.getComponent().getClassName());
		return game;
	}

	@Test
	public void titleWithStoredMember() throws Exception {
		// With stored credentials for a known member, the title ends logged in without any web
		// screen.
		member(true);
		TopActivity top = loggedIn();
		assertEquals("ログアウト", button(top).getText().toString());
		assertTrue(api(top).isShowIxrorioBar());
		assertTrue(api(top).isLogin());
	}

	@Test
	public void titleWithoutMember() throws Exception {
		TopActivity top = (TopActivity) Host.launch();
		// With no member and nothing stored, one idle suffices and the bar stays logged out.
		Host.idle();
		assertEquals("ハンゲーム：未ログイン", bar(top));
		assertEquals("ログイン", button(top).getText().toString());
		assertFalse(api(top).isLogin());
	}

	@Test
	public void loginFromTheBar() throws Exception {
		member(true);
		TopActivity top = (TopActivity) Host.launch();
		// Logged out, the bar button opens the server's login page with gid and a tid.
		button(top).performClick();
		Host.idle();
		assertTrue(webShown(top));
		assertTrue(loaded(top).startsWith(StandInServer.baseUrl() + "/login/index.nhn?gid=YOUR_APP_ID&tid="));
		// The success URL carries the user id and P, separated by "::"; the SDK hides the web
		// screen and stores both with a 32-character key.
		page(top, "hg::sdk::login::success::" + ID + "::" + P);
		assertFalse(webShown(top));
		assertEquals("ハンゲーム：ログイン済み", bar(top));
		SharedPreferences saved = top.getSharedPreferences("default", Activity.MODE_PRIVATE);
		assertEquals(ID, saved.getString("userId", ""));
		assertEquals(P, saved.getString("p", ""));
		assertEquals(32, saved.getString("key", "").length());
	}

	@Test
	public void logoutThroughItsDialog() throws Exception {
		member(true);
		TopActivity top = loggedIn();
		button(top).performClick();
		AlertDialog ask = dialog();
		assertEquals("ログアウトしますか？", shadowOf(ask).getMessage().toString());
		// Confirming swaps in a busy dialog whose second child view holds the progress text.
		click(ask, AlertDialog.BUTTON_POSITIVE);
		AlertDialog busy = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(busy.isShowing());
		assertEquals("ログアウト中...", ((TextView) ((android.view.ViewGroup) shadowOf(busy).getView()).getChildAt(1)).getText());
		until(() -> bar(top).equals("ハンゲーム：未ログイン"));
		assertEquals("", top.getSharedPreferences("default", Activity.MODE_PRIVATE).getString("p", ""));
		// The busy dialog is expected to stay up until the looper clock moves 3000 ms.
		Host.idle(Duration.ofMillis(3000));
		assertFalse(busy.isShowing());
	}

	@Test
	public void logoutNoDialog() throws Exception {
		member(true);
		TopActivity top = loggedIn();
		api(top).logoutNoDialog();
		until(() -> bar(top).equals("ハンゲーム：未ログイン"));
		assertFalse(api(top).isLogin());
		// logoutNoDialog must show no dialog at all, so the latest dialog is null.
		assertEquals(null, ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void startWhileLoggedInThroughTheEntryPage() throws Exception {
		member(false);
		TopActivity top = loggedIn();
		start(top);
		until(() -> webShown(top));
		assertTrue(loaded(top).startsWith(StandInServer.baseUrl() + "/entry/index.nhn?"));
		get(loaded(top) + "&agree=1");	// the member agrees on the page
		page(top, "hg::sdk::entry::success");
		Intent game = game(top);
		assertEquals("プレイヤー" + ID, game.getStringExtra("userName"));	// the game server's answer for the viewer
		// The default true makes a missing extra fail.
		assertFalse(game.getBooleanExtra("guest", true));
	}

	@Test
	public void emptyGadgetProxyAnswerShowsTheTitleAlert() throws Exception {
		member(true);
		TopActivity top = loggedIn();
		// An empty answer from the gadget proxy must stop the start with the 331 alert, and the
		// game is never started.
		StandInServer.handle("/gadgets/makeRequest", request -> StandInServer.Reply.text(""));
		start(top);
		String alert = "予期せぬエラーが発生しました。\n\nエラーコード:331";
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& alert.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(null, shadowOf(top).peekNextStartedActivity());
	}

	@Test
	public void securityTokenRefreshedOnItsTimer() throws Exception {
		member(true);
		// A short expiry lets the SDK's refresh timer fire twice within until's time; each until
		// waits for a token different from the last.
		PlatformServer.setExpires(800);
		TopActivity top = loggedIn();
		start(top);
		game(top);
		String first = api(top).getGameInfo().get("token");
		until(() -> !first.equals(api(top).getGameInfo().get("token")));
		String second = api(top).getGameInfo().get("token");
		until(() -> !second.equals(api(top).getGameInfo().get("token")));
	}

	@Test
	public void hancoinShopFromTheEngine() throws Exception {
		member(true);
		TopActivity top = loggedIn();
		// setup takes the game activity through resume, so the engine's requests are served.
		ActivityController<VegefruActivity> game = Robolectric.buildActivity(VegefruActivity.class, startGame(top)).setup();
		// Function 1 is the shop; the buy page opens in the title's WebView.
		Engine.setFunction(1);
		until(() -> webShown(top));
		assertTrue(loaded(top).startsWith(StandInServer.baseUrl() + "/hancoin/buyhancoin/index.nhn?"));
		page(top, "hg::sdk::hancoincharge::success");
		assertFalse(webShown(top));
		assertEquals("ハンゲーム：ログイン済み", bar(top));
		game.pause().stop().destroy();
	}

	@Test
	public void messageAndInviteScreens() throws Exception {
		member(true);
		TopActivity top = loggedIn();
		// The arguments are a subject, a body, null, and two recipients.
		api(top).requestSendMessage(new Message("こんにちは", "一緒に遊ぼう", null, Arrays.asList("31", "32")));
		Host.idle();
		String url = loaded(top);
		assertTrue(url.startsWith(StandInServer.baseUrl() + "/message/mmail/makemail.nhn?gid=YOUR_APP_ID"));
		// Subject and body are MS932-encoded, and each recipient becomes its own parameter, in
		// order.
		assertTrue(url.endsWith("&subject=" + URLEncoder.encode("こんにちは", "MS932") + "&mailBody="
				+ URLEncoder.encode("一緒に遊ぼう", "MS932") + "&recipients=31&recipients=32"));
		page(top, "hg::sdk::message::success");
		assertFalse(webShown(top));

		api(top).requestInviteFriends();
		Host.idle();
		assertTrue(loaded(top).startsWith(StandInServer.baseUrl() + "/invite/index.nhn?"));
		// Invite success carries the invited ids separated by commas.
		page(top, "hg::sdk::friendinvite::success::31,32");
		assertFalse(webShown(top));
		assertEquals("ハンゲーム：ログイン済み", bar(top));
	}

	@Test
	public void otherGamesScreen() throws Exception {
		member(true);
		TopActivity top = loggedIn();
		api(top).anotherGame();
		Host.idle();
		assertTrue(loaded(top).startsWith(StandInServer.baseUrl() + "/game/gamelist.nhn?"));
		String market = "market://details?id=com.example.other";
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(top.getPackageManager()).installPackage(other);
		// Type "S" with an installed package starts that component, with ".MainActivity" taken as
		// relative to the package, and passes GAMEID and MEMBERID.
		page(top, "hg::sdk::gameinfo::success::G002::S::com.example.other/.MainActivity::" + market);
		Intent started = shadowOf(top).getNextStartedActivity();
		assertEquals("com.example.other.MainActivity", started.getComponent().getClassName());
		assertEquals("YOUR_APP_ID", started.getStringExtra("GAMEID"));
		assertEquals(ID, started.getStringExtra("MEMBERID"));

		// Type "B" opens the URL as the intent's data.
		page(top, "hg::sdk::gameinfo::success::G003::B::http://example.com/game::" + market);
		assertEquals(Uri.parse("http://example.com/game"), shadowOf(top).getNextStartedActivity().getData());

		// If the package is absent, the market URL is opened and the title finishes.
		page(top, "hg::sdk::gameinfo::success::G004::S::com.example.absent.Main::market://details?id=com.example.absent");
		assertEquals(Uri.parse("market://details?id=com.example.absent"), shadowOf(top).getNextStartedActivity().getData());
		assertTrue(top.isFinishing());
	}

	@Test
	public void launcherAndExitDialogs() throws Exception {
		member(true);
		TopActivity top = loggedIn();
		api(top).goLauncher();
		// Confirming the first dialog leads to a second dialog asking to open the market page.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);	// no launcher: to its market page?
		AlertDialog market = dialog();
		assertEquals(top.getString(R.string.ask_market), shadowOf(market).getMessage().toString());
		click(market, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=jp.co.ixrorio.hangamelauncher"), shadowOf(top).getNextStartedActivity().getData());

		// Once the package is installed, confirming exitGame's first dialog starts the installed
		// app's main activity with MEMBERID.
		PackageInfo launcher = new PackageInfo();
		launcher.packageName = "jp.co.ixrorio.hangamelauncher";
		shadowOf(top.getPackageManager()).installPackage(launcher);
		api(top).exitGame();
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		Intent started = shadowOf(top).getNextStartedActivity();
		assertEquals("jp.co.ixrorio.hangamelauncher.mainActivity", started.getComponent().getClassName());
		assertEquals(ID, started.getStringExtra("MEMBERID"));

		api(top).exitGame();
		AlertDialog exit = dialog();
		assertEquals("ゲームを終了しますか？", shadowOf(exit).getMessage().toString());
		// The neutral button goes to the home screen and finishes the title.
		click(exit, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(shadowOf(top).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(top.isFinishing());
	}

	@Test
	public void cardNoticesInTurnWithTheirSounds() throws Exception {
		// Every player created is collected, so the last one is the current panel's sound and the
		// count is the number of sounds.
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Each sound is given 2000 ms of media info so its player can be prepared and started.
		DataSource card = sound(R.raw.tc_memento_icon), folder = sound(R.raw.tc_folder_complete);
		TopActivity top = (TopActivity) Host.launch();
		HashMap<String, Object> notice = new HashMap<String, Object>();
		notice.put("cardnum", "2");
		notice.put("foldernum", "1");
		notice.put("cardcord", new ArrayList<Object>(Arrays.asList(card("トマト", "1", "2"), card("ナス", "3", "5"))));
		HashMap<String, Object> summer = new HashMap<String, Object>();
		summer.put("foldername", "夏野菜");
		notice.put("foldercord", summer);
		api(top).showImacolle(notice);

		// The panels come in order: each card with its count text, then the folder.
		String[][] panels = { { "トマト", "1枚獲得しました" }, { "ナス", "3枚獲得しました" }, { "夏野菜", "コンプリート  " } };
		int[] shown = { R.id.imakoreCardMonoImg, R.id.imakoreCardFewImg, R.id.imakoreFoldImg };
		for (int i = 0; i < panels.length; i++) {
			Host.idle(Duration.ofMillis(100));
			assertEquals(View.VISIBLE, top.findViewById(R.id.imacolle).getVisibility());
			assertEquals(View.VISIBLE, top.findViewById(shown[i]).getVisibility());
			boolean isCard = i < 2;
			assertEquals(panels[i][0], text(top, isCard ? R.id.imakoreTextC1 : R.id.imakoreTextF1));
			assertEquals(panels[i][1], text(top, isCard ? R.id.imakoreTextC3 : R.id.imakoreTextF2));
			ShadowMediaPlayer sound = players.get(players.size() - 1);
			assertEquals(isCard ? card : folder, sound.getDataSource());
			assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
			// Advancing 800 + 5000 + 800 + 500 = 7100 ms is enough here for a panel to finish
			// before the next check.
			Host.idle(Duration.ofMillis(800 + 5000 + 800 + 500));
		}
		assertEquals(3, players.size());
		assertEquals(View.GONE, top.findViewById(R.id.imacolle).getVisibility());

		// The copy is shallow, so summer is shared and renaming it below changes the folder of
		// this notice.
		HashMap<String, Object> folderOnly = new HashMap<String, Object>(notice);
		folderOnly.put("cardnum", "0");
		summer.put("foldername", "秋野菜");
		api(top).showImacolle(folderOnly);
		Host.idle(Duration.ofMillis(1000));
		assertEquals("秋野菜", text(top, R.id.imakoreTextF1));
		// The private imacolleUI field is read by reflection to hide the notice while it is
		// showing.
		ImacolleUI notices = ReflectionHelpers.getField(api(top), "imacolleUI");
		notices.hideUI();	// while the notice waits out its display time
		Host.idle(Duration.ofMillis(10000));
		assertEquals(View.GONE, top.findViewById(R.id.imacolle).getVisibility());
		// Hiding leaves only the one extra sound, four in all.
		assertEquals(4, players.size());
	}

	static DataSource sound(int id) {
		// The URI uses the app's package and the raw resource id.
		DataSource source = DataSource.toDataSource("android.resource://jp.co.drabenix.vegefru/" + id);
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(2000, 0));
		return source;
	}

	static HashMap<String, Object> card(String name, String count, String rare) {
		HashMap<String, Object> card = new HashMap<String, Object>();
		card.put("cardname", name);
		card.put("cardnum", count);
		card.put("rarelevel", rare);
		return card;
	}

	static String text(Activity top, int id) {
		return ((TextView) top.findViewById(id)).getText().toString();
	}
}
