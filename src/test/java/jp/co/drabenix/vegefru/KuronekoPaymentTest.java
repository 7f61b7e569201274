/*
 * Drives item purchases through the Kuroneko payment SDK from the game screen. It checks the
 * dialogs, the calls PaymentServer and BillingService record, the error-log reports, and the SDK's
 * database of unsent logs and consumes. startGame() reaches the game screen from the title, the
 * first time through a permission page and the title list and later directly. The engine is then
 * told to request a payment, and helpers poll with until() because results come from background
 * work. A test keeps one TopActivity across restarts, while game holds the current game screen,
 * which stopGame() or tearDown() destroys.
 */
package jp.co.drabenix.vegefru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixrorio.kuronekopayment.KuronekoPayment;
import com.ixrorio.kuronekopayment.KuronekoPaymentActivity;
import com.ixrorio.kuronekopayment.KuronekoPaymentDatabase;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import standin.BillingService;
import standin.Engine;
import standin.PaymentServer;

/** Item purchase through the payment SDK (engine function 2, SDK on), from the title. */
@RunWith(RobolectricTestRunner.class)
public class KuronekoPaymentTest {

	/**
	 * Created on the first startGame() and reused, so later starts go straight to the game.
	 */
	private TopActivity top;
	private ActivityController<VegefruActivity> game;

	@Before
	public void setUp() throws Exception {
		// An SDK instance another test's game screen left behind is released first.
		KuronekoPayment left = ReflectionHelpers.getStaticField(KuronekoPayment.class, "_instance");
		if (left != null) {
			left.releaseResource();
		}
		Host.setUp();
	}

	@After
	public void tearDown() {
		if (game != null) {
			game.pause().stop().destroy();
		}
	}

	/** Title from the launcher, debug build: STAFF_01 (viewer 4, granted) starts the game; later the title starts it again. */
	private VegefruActivity startGame() throws Exception {
		if (top == null) {
			top = (TopActivity) Host.launch();
			// Fetching the permission page with uid=4 is all that is needed; its body is not read.
			InputStream page = new URL(NativeManager.GetPermissionUrl() + "?uid=4").openStream();
			page.close();
			// Reports 100000 total, free and available blocks for the app's data directory.
			ShadowStatFs.registerStats(top.getDir("data", Context.MODE_PRIVATE), 100000, 100000, 100000);
			top.findViewById(R.id.title_btn1).performClick();
			ViewGroup frame = top.findViewById(R.id.frame);
			((ListView) ((ViewGroup) frame.getChildAt(frame.getChildCount() - 1)).getChildAt(0)).performItemClick(null, 0, 0);
		} else {
			// Later starts reuse the id and name that the first start left in VegefruActivity's
			// static fields.
			top.StartVegefruActivity(VegefruActivity.userId, VegefruActivity.userName);
		}
		// The game screen is built from the intent the title started, and is taken through its
		// lifecycle to resumed.
		game = Robolectric.buildActivity(VegefruActivity.class, shadowOf(top).getNextStartedActivity()).setup();
		return game.get();
	}

	private void stopGame() {
		game.pause().stop().destroy();
		game = null;
	}

	private static void until(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls up to 750 times, 20 ms apart plus idle time, so roughly 15 seconds before failing
		// with what was awaited.
		for (int i = 0; i < 750; i++) {
			Host.idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("waited for: " + what);
	}

	private static AlertDialog dialog(String message) throws InterruptedException {
		until(message, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Only a dialog that is showing with exactly this message counts; an older dialog with
			// other text keeps the wait going.
			return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs what the click posted, such as the next dialog.
		Host.idle();
	}

	private static JSONObject errorLog(int count) throws Exception {
		// count is 1-based: the method waits until that many reports exist and parses the count-th
		// one received.
		until(count + " error log(s)", () -> PaymentServer.errorLogs.size() >= count);
		return new JSONObject(PaymentServer.errorLogs.get(count - 1));
	}

	/** Release build: the store's answer to the buy intent (unpaid: refused) ends the purchase. */
	private VegefruActivity buyRefused() throws Exception {
		VegefruActivity vegefru = startGame();
		// Develop version 2 takes the release path (the real server and store billing), while the
		// other tests stay on the develop path.
		Engine.setDevelopVersion(2);
		Engine.setPayment("item01", "req=1", 1);
		Engine.setFunction(2);
		until("the payment screen", () -> shadowOf(vegefru).peekNextStartedActivity() != null);
		Intent pay = shadowOf(vegefru).getNextStartedActivity();
		assertEquals(KuronekoPaymentActivity.class.getName(), pay.getComponent().getClassName());
		// The payload starts with the transaction id, 2000001, which the error log later reports
		// as trx_seq.
		assertTrue(pay.getStringExtra("com.ixrorio.kuronekopayment.payload").startsWith("2000001"));
		// The payment screen is already finishing right after setup, and the refusal dialog
		// follows.
		assertTrue(Robolectric.buildActivity(KuronekoPaymentActivity.class, pay).setup().get().isFinishing());
		dialog("この商品を購入することは出来ません。");
		return vegefru;
	}

	@Test
	public void developPurchaseIsNotDeliveredRetriedCancelledAndReported() throws Exception {
		VegefruActivity vegefru = startGame();
		Engine.setPayment("item01", "req=1", 1);
		Engine.setFunction(2);
		AlertDialog failed = dialog("アイテムの付与に失敗しました。\n再試行しますか？");
		// On the develop path a transaction is made and then delivery is tried on the alpha
		// server, which fails.
		assertEquals("[alpha /api/transaction, alpha /api/deliver_dev]", PaymentServer.calls.toString());

		click(failed, AlertDialog.BUTTON_POSITIVE);
		AlertDialog again = dialog("アイテムの付与に失敗しました。\n再試行しますか？");
		// Retrying makes one more delivery call and shows a new dialog, not the same one.
		assertNotSame(failed, again);
		assertEquals(3, PaymentServer.calls.size());

		// Declining the retry and then closing the contact message ends the payment once and opens
		// a mail chooser whose body names the transaction.
		click(again, AlertDialog.BUTTON_NEGATIVE);
		click(dialog("アイテムの付与を中止しました。\nお手数ですが、お問い合わせ窓口までご連絡ください。"), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, Engine.finishPaymentCount());
		Intent chooser = shadowOf(vegefru).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:cs-support@mail.example", mail.getDataString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("TransactionID:2000001"));

		// The failed delivery is reported with level -30 and carries the item's request argument
		// in note3.
		JSONObject log = errorLog(1);
		assertEquals("2000001", log.getString("trx_seq"));
		assertEquals("DELIVER_ITEM_ERROR", log.getString("note1"));
		assertEquals("-30", log.getString("level_code"));
		assertEquals("req=1", log.getString("note3"));
	}

	@Test
	public void releasePurchaseIsRefusedByTheStore() throws Exception {
		buyRefused();
		assertEquals(1, Engine.finishPaymentCount());
		// containsAll ignores the order and any other billing calls.
		assertTrue(BillingService.calls.containsAll(Arrays.asList("isBillingSupported",
				"getSkuDetails item01", "getBuyIntent item01")));
		JSONObject log = errorLog(1);
		// On the release path the store's refusal gives a transaction and then an error-log report
		// on the real server, at level -60.
		assertEquals("[real /api/transaction, real /api/error_log]", PaymentServer.calls.toString());
		assertEquals("RESULT_ITEM_UNAVAILABLE", log.getString("note1"));
		assertEquals("-60", log.getString("level_code"));
	}

	@Test
	public void itemWithoutRequestArgumentStopsAtOnce() throws Exception {
		startGame();
		Engine.setPayment("item01", "", 1);
		Engine.setFunction(2);
		dialog("アイテム情報がありません。");
		assertEquals(1, Engine.finishPaymentCount());
		// An empty request argument ends the payment before any server call or SKU lookup.
		assertEquals(Collections.emptyList(), PaymentServer.calls);
		assertFalse(BillingService.calls.contains("getSkuDetails item01"));
	}

	@Test
	public void unsentErrorLogsAreKeptAcrossReleaseAndSentAtNextStart() throws Exception {
		PaymentServer.refuseReports = true;
		buyRefused();
		until("a refused report", () -> PaymentServer.reportAttempts >= 1);
		// The pause lets any storing after the refused report finish before the game screen is
		// destroyed.
		Thread.sleep(300);
		stopGame();
		KuronekoPaymentDatabase db = new KuronekoPaymentDatabase(RuntimeEnvironment.getApplication());
		// The refused report survives the release as one database row.
		assertEquals(1, count(db.queryAllLogs()));

		PaymentServer.refuseReports = false;
		// Restarting sends the kept report; the later size check confirms it goes out only once,
		// and the row is deleted.
		startGame();
		assertEquals("RESULT_ITEM_UNAVAILABLE", errorLog(1).getString("note1"));
		Thread.sleep(300);
		assertEquals(1, PaymentServer.errorLogs.size());
		assertEquals(0, count(db.queryAllLogs()));
		db.close();
	}

	@Test
	public void failedConsumesAreKeptAndRetriedAtEachStart() throws Exception {
		KuronekoPaymentDatabase db = new KuronekoPaymentDatabase(RuntimeEnvironment.getApplication());
		// A consume recorded as failed; each start should try it once more and still keep its row
		// and token.
		db.insertConsumeLog("2000099", "item01", "token-99");
		for (int start = 1; start <= 2; start++) {
			final int tries = start;
			startGame();
			// The number of consumePurchase calls must equal the number of starts so far, which
			// means one try per start.
			until("consume try " + tries, () -> Collections.frequency(BillingService.calls, "consumePurchase") == tries
					&& "token-99".equals(db.queryToken("2000099")));
			assertEquals(1, count(db.queryAllTokens()));
			stopGame();
		}
		db.close();
	}

	/**
	 * Closes the cursor after reading its row count.
	 */
	private static int count(Cursor cursor) {
		int rows = cursor.getCount();
		cursor.close();
		return rows;
	}
}
