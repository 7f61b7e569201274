/*
 * Drives the game screen from the title under Robolectric, with Host.setUp run before each test.
 * startGame grants viewer 4 by loading the permission page, gives the private data directory room,
 * picks the first account and follows into VegefruActivity. One test checks that the renderer
 * passes the login and the surface size to Engine and that touches reach it. The same test checks
 * that back finishes the screen, releases the engine once, and stops the single new non-daemon
 * Timer thread once the screen is destroyed. The other test feeds Engine requests for loading and
 * progress dialogs, the clipboard, a URL and an error, each checked after a tick.
 */
package jp.co.drabenix.vegefru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import standin.Engine;

/** The game screen (VegefruActivity) and the engine, from the title. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

	private TopActivity top;
	private VegefruActivity game;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/** Title, debug build: STAFF_01 (viewer 4, who has granted the game) starts; the device has room. */
	static VegefruActivity startGame(TopActivity top) throws Exception {
		// Opening the permission URL for uid 4 grants the game, so picking the account goes
		// straight into the game instead of to the permission page.
		InputStream page = new URL(NativeManager.GetPermissionUrl() + "?uid=4&ctype=2").openStream();
		page.close();
		// Registers 100000 free blocks for the private data directory so the free-space check
		// passes.
		ShadowStatFs.registerStats(top.getDir("data", Context.MODE_PRIVATE), 100000, 100000, 100000);
		top.findViewById(R.id.title_btn1).performClick();
		ViewGroup frame = top.findViewById(R.id.frame);
		// The account list is the first child of the view last added to the frame.
		ListView users = (ListView) ((ViewGroup) frame.getChildAt(frame.getChildCount() - 1)).getChildAt(0);
		users.performItemClick(null, 0, 0);
		return Host.follow(top);
	}

	/** Lets the game's 33 ms timer post its ticks, then runs them. */
	static void tick() throws InterruptedException {
		// 120 ms covers about three periods of the 33 ms timer. The sleep lets the timer thread
		// post its ticks, and idle then runs them on the main looper.
		Thread.sleep(120);
		Host.idle();
	}

	/** Hands the result of a finished activity to the one that started it. */
	static void returnResult(Activity from, Activity to) {
		// Passes the finished activity's result code and data to the starting activity, because
		// the test must hand them over itself.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		Host.idle();
	}

	@Test
	public void gameLogsInTakesTouchesAndBackReturnsToTitle() throws Exception {
		top = (TopActivity) Host.launch();
		// Timer threads alive before the game starts, so the difference taken afterwards is the
		// game's own timer.
		Set<Thread> timers = timers();
		game = startGame(top);
		Set<Thread> gameTimer = timers();
		gameTimer.removeAll(timers);
		assertEquals(1, gameTimer.size());
		GLSurfaceView view = (GLSurfaceView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		// The renderer is read from GLSurfaceView's private mRenderer field and its callbacks are
		// called by hand, so the login and the 480x800 surface reach Engine.
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		renderer.onDrawFrame(null);
		assertEquals("プレイヤー4", Engine.loginUserName());
		assertTrue(Engine.loginUserId().matches("\\d+"));
		assertFalse(Engine.loginGuest());
		assertEquals("480x800", Engine.surfaceSize());

		// Down, move and up make three touches, and the up at 30,40 is the last one Engine
		// records, as "end 30 40".
		game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		game.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 15, 25, 0));
		game.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 30, 40, 0));
		assertEquals(3, Engine.touchCount());
		assertEquals("end 30 40", Engine.lastTouch());

		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(game.isFinishing());
		assertEquals(1, Engine.releaseCount());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		returnResult(game, top);
		// Returning from a back press must raise no new alert on the title.
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
		// Only destroying the screen stops its timer; join waits up to 2 seconds for the thread to
		// end.
		Host.destroy(game);
		Thread timer = gameTimer.iterator().next();
		timer.join(2000);
		assertFalse(timer.isAlive());
	}

	/** The running threads of java.util.Timers that keep the process alive, as the game's does. */
	private static Set<Thread> timers() {
		Set<Thread> timers = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// java.util.Timer names its threads "Timer-" plus a number, and only non-daemon ones
			// are counted.
			if (thread.getName().startsWith("Timer-") && !thread.isDaemon()) {
				timers.add(thread);
			}
		}
		return timers;
	}

	@Test
	public void engineRequestsReachTheScreenAndAnErrorEndsTheGame() throws Exception {
		top = (TopActivity) Host.launch();
		game = startGame(top);
		// The dialogs are read from private fields so their state can be checked after each tick.
		ProgressDialog loading = ReflectionHelpers.getField(game, "loadDlg");
		ProgressDialog progress = ReflectionHelpers.getField(game, "progDlg");
		Engine.setLoading(true);
		// Progress 30 of a maximum of 200 must reach the progress dialog unchanged.
		Engine.setProgress(true, 30, 200);
		Engine.setClipboard("招待コード:ABC");
		tick();
		assertTrue(loading.isShowing());
		assertTrue(progress.isShowing());
		assertEquals(30, progress.getProgress());
		assertEquals(200, progress.getMax());
		ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("招待コード:ABC", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		Engine.setLoading(false);
		Engine.setProgress(false, 0, 0);
		// Opening the policy URL starts the web activity, which must load exactly that URL in its
		// WebView.
		Engine.openUrl(NativeManager.GetPolicyUrl(), "");
		tick();
		assertFalse(loading.isShowing());
		assertFalse(progress.isShowing());
		WebActivity web = Host.follow(game);
		WebView webView = (WebView) ((ViewGroup) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(NativeManager.GetPolicyUrl(), shadowOf(webView).getLastLoadedUrl());
		tick();
		// After that one web activity, the next tick starts no further activity, so the URL
		// request is handled once.
		assertNull(Host.follow(game));

		// An error text from Engine finishes the game and releases the engine once. The title
		// shows that same text in an alert after it receives the result.
		Engine.setError("サーバーとの通信に失敗しました。");
		tick();
		assertTrue(game.isFinishing());
		assertEquals(1, Engine.releaseCount());
		returnResult(game, top);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("サーバーとの通信に失敗しました。", shadowOf(alert).getMessage().toString());
	}
}
