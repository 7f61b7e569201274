/*
 * Checks how the app starts before any login. It covers the splash screen and its hand-off to the
 * title, the credentials that a launcher app or a browser link pass in, and the how-to-play
 * gallery. It also covers the policy web page with its back, reload and close controls. Touches
 * and web callbacks are driven directly on the views and on the WebViewClient, and Host.idle
 * advances queued work.
 */
package jp.co.drabenix.vegefru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Gallery;
import android.widget.ProgressBar;

import java.time.Duration;

import jp.co.ixrorio.hssdk.api.HgSplashKitView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** Launch, title, how to play, web pages. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void splashShowsItsImagesThenTheTitleOpens() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		Host.idle();
		// The splash view is the content's first child, and its own first child is a ProgressBar.
		ViewGroup view = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(view instanceof HgSplashKitView);
		assertTrue(view.getChildAt(0) instanceof ProgressBar);
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		// Each image's centre pixel colour must appear somewhere in the drawn splash, as a sign
		// that the image was drawn.
		for (int id : new int[] { R.drawable.splash_logo, R.drawable.splash_copy, R.drawable.splash_right_top }) {
			Bitmap image = BitmapFactory.decodeResource(splash.getResources(), id);
			assertTrue(shows(shot, image.getPixel(image.getWidth() / 2, image.getHeight() / 2)));
		}
		// At 900 ms nothing has been started yet; after 100 ms more, 1000 ms in all, the title has
		// been.
		Host.idle(Duration.ofMillis(900));
		assertNull(shadowOf(splash).peekNextStartedActivity());
		Host.idle(Duration.ofMillis(100));
		TopActivity top = Host.follow(splash);
		assertTrue(splash.isFinishing());
		for (int id : new int[] { R.id.title_btn1, R.id.title_btn2, R.id.title_btn3 }) {
			assertTrue(top.findViewById(id).isShown());
		}
	}

	/**
	 * Scans row by row and stops at the first pixel equal to the colour; a colour found nowhere
	 * gives false.
	 */
	private static boolean shows(Bitmap shot, int colour) {
		for (int y = 0; y < shot.getHeight(); y++) {
			for (int x = 0; x < shot.getWidth(); x++) {
				if (shot.getPixel(x, y) == colour) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void credentialsFromTheLauncherAppOrABrowserAreStored() {
		// Extras from a launcher whose GAMEID is HANGAMELAUNCHER are stored as userId and p, and
		// key is set to pending.
		Intent launcher = new Intent().putExtra("GAMEID", "HANGAMELAUNCHER").putExtra("MEMBERID", "1001")
				.putExtra("P", "key1");
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		SharedPreferences stored = splash.getSharedPreferences("default", Activity.MODE_PRIVATE);
		assertEquals("1001", stored.getString("userId", null));
		assertEquals("key1", stored.getString("p", null));
		assertEquals("pending", stored.getString("key", null));

		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("vegefru://start?mid=1002&p=key2"))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo link = splash.getPackageManager().resolveActivity(browser, PackageManager.MATCH_DEFAULT_ONLY);
		assertEquals(SplashActivity.class.getName(), link.activityInfo.name);
		Robolectric.buildActivity(SplashActivity.class, browser).setup();
		assertEquals("1002", stored.getString("userId", null));
		assertEquals("key2", stored.getString("p", null));
		// The key passed in the link must not appear in any log message.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("key2")));

		// A different GAMEID is ignored, so the stored id stays 1002.
		Intent other = new Intent().putExtra("GAMEID", "OTHER").putExtra("MEMBERID", "1003").putExtra("P", "key3");
		Robolectric.buildActivity(SplashActivity.class, other).setup();
		assertEquals("1002", stored.getString("userId", null));
	}

	@Test
	public void helpHasSixPagesAndCloseOnlyOnTheLast() {
		TopActivity top = (TopActivity) Host.launch();
		top.findViewById(R.id.title_btn2).performClick();
		HelpActivity help = Host.follow(top);
		Gallery gallery = help.findViewById(R.id.gallery);
		View close = help.findViewById(R.id.tuto_btn1);
		View screen = help.getWindow().getDecorView();
		// The help screen is in landscape.
		assertTrue(screen.getWidth() > screen.getHeight());
		View pages = (View) gallery.getParent();	// measured in the box it is laid out in
		// The gallery's box is as wide as it was measured, so the pages are not cut by the layout.
		assertEquals(pages.getWidth(), pages.getMeasuredWidth());
		assertEquals(6, gallery.getCount());
		assertFalse(close.isShown());
		// Swiping right on the first page keeps the gallery at position 0.
		swipe(gallery, 100, 300);
		assertEquals(0, gallery.getSelectedItemPosition());
		// Six left swipes go to positions 1 to 5 and then stay at 5, the last of six pages (0 to
		// 5); close is shown from position 5 on.
		for (int page = 1; page <= 6; page++) {
			swipe(gallery, 300, 100);
			assertEquals(Math.min(page, 5), gallery.getSelectedItemPosition());
			assertEquals(page >= 5, close.isShown());
		}
		// A touch with no movement leaves the last page and close in place.
		swipe(gallery, 300, 300);
		assertTrue(close.isShown());
		int[] at = new int[2];
		close.getLocationOnScreen(at);	// its middle, where a finger taps it, lies on the screen
		assertTrue(at[0] + close.getWidth() / 2 < screen.getWidth() && at[1] + close.getHeight() / 2 < screen.getHeight());
		swipe(gallery, 100, 300);
		// Going back to position 4 hides close again.
		assertEquals(4, gallery.getSelectedItemPosition());
		assertFalse(close.isShown());
		swipe(gallery, 300, 100);
		close.performClick();
		assertTrue(help.isFinishing());
	}

	/**
	 * Sends a down at x=from and an up at x=to 50 ms later, both at y=50, with no moves between.
	 * When from is less than to, the gallery swipes right and goes back a page.
	 */
	private static void swipe(View view, float from, float to) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, to, 50, 0));
	}

	@Test
	public void policyPageWithBackReloadAndClose() {
		TopActivity top = (TopActivity) Host.launch();
		top.findViewById(R.id.title_btn3).performClick();
		WebActivity web = Host.follow(top);
		// The content frame holds the WebView first and the menu second; menu children 0, 1 and 2
		// are back, reload and close.
		ViewGroup frame = (ViewGroup) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		WebView page = (WebView) frame.getChildAt(0);
		ViewGroup menu = (ViewGroup) frame.getChildAt(1);
		ShadowWebView shadow = shadowOf(page);
		String policy = shadow.getLastLoadedUrl();
		assertEquals(standin.StandInServer.baseUrl() + "/vegefru/policy", policy);

		WebViewClient client = shadow.getWebViewClient();
		shadow.pushEntryToHistory(policy);
		client.onPageStarted(page, policy, null);
		// A loading dialog shows while the page loads and goes once it has finished.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		client.onPageFinished(page, policy);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Back is hidden on the first history entry.
		assertFalse(menu.getChildAt(0).isShown());

		String link = standin.StandInServer.baseUrl() + "/vegefru/policy#more";
		// A link on the same site loads inside the WebView.
		assertFalse(client.shouldOverrideUrlLoading(page, link));
		shadow.pushEntryToHistory(link);
		client.onPageFinished(page, link);
		// With a second history entry back is shown, and clicking it calls goBack once.
		assertTrue(menu.getChildAt(0).isShown());
		menu.getChildAt(0).performClick();
		assertEquals(1, shadow.getGoBackInvocations());
		client.onPageFinished(page, policy);
		assertFalse(menu.getChildAt(0).isShown());

		menu.getChildAt(1).performClick();
		assertEquals(1, shadow.getReloadInvocations());
		assertFalse(web.isFinishing());
		assertTrue(client.shouldOverrideUrlLoading(page, "vegefru://close"));
		assertTrue(web.isFinishing());

		top.findViewById(R.id.title_btn3).performClick();
		WebActivity again = Host.follow(top);
		ViewGroup frame2 = (ViewGroup) ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) frame2.getChildAt(1)).getChildAt(2).performClick();
		assertTrue(again.isFinishing());
	}
}
