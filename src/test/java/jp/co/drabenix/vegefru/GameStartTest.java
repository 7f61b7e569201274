/*
 * Checks how the title starts a game, both for debug accounts picked from a list and for a guest
 * who enters a name. Each test sets up through Host and launches from the splash. pick opens the
 * account list and clicks an account by name, message reads the latest alert's text, and click
 * presses an alert's positive button and runs the main looper. The debug test walks through
 * ungranted accounts, an account the server does not know, a device without room, and finally a
 * start with a storage choice. The guest test checks name validation, the save file, and that the
 * saved guest starts at once on a later launch.
 */
package jp.co.drabenix.vegefru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.Engine;
import standin.GameServer;

/** The start of a debug build and the start as a guest, on the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

	/**
	 * At 4096 bytes each, 100000 blocks are 409,600,000 bytes.
	 */
	private static final int ROOM = 100000;	// blocks of 4096 bytes, more than the 80 MB the game needs

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void debugUserStart() throws Exception {
		TopActivity top = (TopActivity) Host.launch();
		pick(top, "STAFF_01");	// not yet permitted: code 5
		// An ungranted account leads to a web activity whose url extra is the permission page for
		// that viewer's uid, with ctype=2.
		Intent permission = shadowOf(top).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), permission.getComponent().getClassName());
		String url = permission.getStringExtra("url");
		assertEquals(NativeManager.GetPermissionUrl() + "?uid=4&ctype=2", url);
		NativeManager.HttpRequest(url, "", 1);	// the page as the WebView would load it grants it
		pick(top, "STAFF_15_3");	// the list's last account: not yet permitted either
		assertEquals(NativeManager.GetPermissionUrl() + "?uid=65&ctype=2",
				shadowOf(top).getNextStartedActivity().getStringExtra("url"));

		GameServer.forget("50");
		pick(top, "STAFF_17");	// unknown to the server: its code's alert
		assertTrue(message().endsWith("エラーコード:-1"));
		// Dismissing the error alert lets the next pick open the list again.
		click(ShadowAlertDialog.getLatestAlertDialog());

		pick(top, "STAFF_01");	// no room anywhere
		assertTrue(message().startsWith("空き容量が不足しています。"));
		// Without room the title starts no activity at all.
		assertNull(shadowOf(top).getNextStartedActivity());

		// Mounting external storage and giving both it and the private data directory room makes
		// the title ask where to install.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(top.getDir("data", Activity.MODE_PRIVATE), ROOM, ROOM, ROOM);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), ROOM, ROOM, ROOM);
		pick(top, "STAFF_01");
		AlertDialog place = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("インストール先設定", shadowOf(place).getTitle());
		// Item 1 chooses external storage, which the basePath check at the end confirms.
		shadowOf(place).clickOnItem(1);
		click(place);
		Intent game = shadowOf(top).getNextStartedActivity();
		assertEquals(VegefruActivity.class.getName(), game.getComponent().getClassName());
		// A debug account starts as a named, non-guest user; the default of true makes a missing
		// guest extra fail.
		assertFalse(game.getStringExtra("userId").isEmpty());
		assertFalse(game.getStringExtra("userName").isEmpty());
		assertFalse(game.getBooleanExtra("guest", true));
		assertEquals(top.getExternalFilesDir("data").getPath(), Engine.basePath());
	}

	private static void pick(TopActivity top, String user) {
		top.findViewById(R.id.title_btn1).performClick();
		FrameLayout frame = top.findViewById(R.id.frame);
		ListView list = (ListView) ((ViewGroup) frame.getChildAt(frame.getChildCount() - 1)).getChildAt(0);
		// Items are compared by string equality, so the adapter's items must be the account names
		// themselves.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (user.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
				Host.idle();
				return;
			}
		}
		// A name missing from the list fails the test at once.
		throw new AssertionError(user + " is not in the list");
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void guestStart() throws Exception {
		// With the develop version set to MASTER_VERSION, the title offers a guest login instead
		// of the debug account list.
		Engine.setDevelopVersion(NativeManager.MASTER_VERSION);
		TopActivity top = (TopActivity) Host.launch();
		File room = top.getDir("data", Activity.MODE_PRIVATE);
		ShadowStatFs.registerStats(room, ROOM, ROOM, ROOM);
		top.findViewById(R.id.title_btn1).performClick();
		assertEquals("ゲストログイン", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		click(ShadowAlertDialog.getLatestAlertDialog());

		AlertDialog nameBox = ShadowAlertDialog.getLatestAlertDialog();
		// Each wrong name is paired with the alert it must raise: one too short for the length
		// rule, and one with a banned expression.
		String[][] wrong = { { "ab", "半角英数3～12文字、全角2～6文字で入力してください。" },
				{ "fuck", "入力された内容に禁止されている表現があります。" } };
		// A refused name hides the name box behind its alert, and dismissing that alert must show
		// the box again.
		for (String[] entry : wrong) {
			((EditText) shadowOf(nameBox).getView()).setText(entry[0]);
			click(nameBox);
			assertFalse(nameBox.isShowing());
			assertEquals(entry[1], message());
			click(ShadowAlertDialog.getLatestAlertDialog());
			assertTrue(nameBox.isShowing());
		}
		((EditText) shadowOf(nameBox).getView()).setText("ヤサイ");
		click(nameBox);
		Intent game = shadowOf(top).getNextStartedActivity();
		assertEquals("ヤサイ", game.getStringExtra("userName"));
		assertTrue(game.getBooleanExtra("guest", false));
		// The guest gets the private data directory as its base path, since only that directory
		// has registered room.
		assertEquals(room.getPath(), Engine.basePath());
		// The guest is saved to vegefru.sav at the root of the app's private directory, and the
		// file must not be empty.
		File save = new File(top.getDir("", Activity.MODE_PRIVATE), "vegefru.sav");
		assertFalse(new String(Files.readAllBytes(save.toPath()), "UTF-8").isEmpty());

		TopActivity again = (TopActivity) Host.launch();	// a known guest starts at once
		again.findViewById(R.id.title_btn1).performClick();
		Intent next = shadowOf(again).getNextStartedActivity();
		// The second start reuses the saved user id and name without asking again.
		assertEquals(game.getStringExtra("userId"), next.getStringExtra("userId"));
		assertEquals("ヤサイ", next.getStringExtra("userName"));
	}

	private static void click(AlertDialog dialog) {
		// Idling after the click runs whatever the button posted to the main looper.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	@Test
	public void errorAlertsByCode() {
		TopActivity top = (TopActivity) Host.launch();
		// Pointing Engine at port 1 on the loopback address leaves every request unanswered, which
		// the title reports with its connection-failure alert.
		Engine.reset("http://127.0.0.1:1");	// no server answers: code 0
		pick(top, "STAFF_01");
		assertTrue(message().startsWith("サーバーとの通信に失敗しました。"));
	}
}
