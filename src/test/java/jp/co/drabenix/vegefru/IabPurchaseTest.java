/*
 * Tests item purchase through in-app billing with the payment SDK turned off, against the billing
 * service that BillingHost installs. Each game is started from the title. buy sets Engine's
 * payment request and function 2, then ticks. awaitStore polls BillingService.calls because the
 * helper asks the store on a worker thread. The tests cover a store refusal, a device without the
 * billing service, and a paid purchase whose signature the licence key refuses. They also use an
 * IabHelper of their own to check how activity results map to response codes.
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

import java.util.Arrays;

import jp.co.drabenix.vegefru.util.IabHelper;
import jp.co.drabenix.vegefru.util.IabResult;
import jp.co.drabenix.vegefru.util.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BillingService;
import standin.Engine;

/** Item purchase through in-app billing (payment SDK off), and the owned-item check. */
@RunWith(RobolectricTestRunner.class)
public class IabPurchaseTest {

	private VegefruActivity game;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		// With the payment SDK off, a purchase request goes through IabHelper and the store's
		// billing service.
		Engine.setPaymentSdk(false);
	}

	private void startGame() throws Exception {
		game = GameScreenTest.startGame((TopActivity) Host.launch());
		Host.idle();
	}

	/** The engine asks for item purchase (function 2). */
	private void buy(String item) throws Exception {
		Engine.setPayment(item, "item=" + item, 1);
		Engine.setFunction(2);
		GameScreenTest.tick();
	}

	/** Waits for the helper's worker to ask the store, then runs what it posted back. */
	private static void awaitStore(String call) throws Exception {
		// Polls up to 100 times at 10 ms, about one second, for the call to appear. It then waits
		// 50 ms more for the worker to post its reply before running the looper.
		for (int i = 0; i < 100 && !BillingService.calls.contains(call); i++) {
			Thread.sleep(10);
		}
		Thread.sleep(50);
		Host.idle();
	}

	private static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// A missing or dismissed alert counts as no message.
		return (alert == null || !alert.isShowing()) ? null : shadowOf(alert).getMessage().toString();
	}

	@Test
	public void purchaseRefusedByStoreEndsPaymentAlertsAndChecksOwnedItems() throws Exception {
		startGame();
		buy("item1");
		// The store refuses the buy intent, so the payment ends once with an alert. The helper
		// then checks owned items as the last store call.
		assertEquals(1, Engine.finishPaymentCount());
		assertEquals("アイテムを購入出来ませんでした", alertMessage());
		awaitStore("getPurchases");
		// The store must see exactly these three calls, in this order.
		assertEquals(Arrays.asList("isBillingSupported", "getBuyIntent item1", "getPurchases"), BillingService.calls);
		assertEquals("", Engine.boughtItems());
	}

	@Test
	public void withoutBillingServiceSetUpFailsAndPurchaseFindsNoItem() throws Exception {
		BillingHost.uninstall();
		startGame();
		buy("item1");
		assertEquals(1, Engine.finishPaymentCount());
		assertEquals("アイテム情報がありません", alertMessage());
		// Without the service the helper never reaches the store, so no call is recorded.
		assertTrue(BillingService.calls.isEmpty());
	}

	/** The placeholder licence key refuses the store's signature: nothing is granted or consumed. */
	@Test
	public void paidPurchaseWithUnverifiedSignatureIsRefusedAndNotGranted() throws Exception {
		BillingService.paid = true;
		startGame();
		buy("item2");
		// A paid purchase opens the store screen, so the payment has not ended yet.
		assertEquals(0, Engine.finishPaymentCount());
		Intent screen = storeScreen(game);
		// The screen's saved extras are handed back as a successful result under request code
		// 10001.
		shadowOf(game).callOnActivityResult(10001, Activity.RESULT_OK, new Intent().putExtras(screen));
		assertEquals(1, Engine.finishPaymentCount());
		assertEquals("アイテムを購入出来ませんでした", alertMessage());
		awaitStore("getPurchases");
		assertEquals("", Engine.boughtItems());
		// A refused signature must leave the purchase unconsumed.
		assertFalse(BillingService.calls.contains("consumePurchase"));
	}

	/** The store purchase screen the helper opened (its intent carries what the screen answers). */
	private static Intent storeScreen(Activity activity) {
		// The helper opened its purchase screen through an IntentSender, and the PendingIntent's
		// saved intent holds the extras the screen answers with.
		RoboIntentSender sender = (RoboIntentSender) shadowOf(activity).getLastIntentSenderRequest().intentSender;
		return shadowOf(sender.getPendingIntent()).getSavedIntent();
	}

	private IabResult result;
	private Purchase purchase;

	/** Starts a purchase of sku on the paid stand-in and hands the helper the screen's answer. */
	private IabResult answer(IabHelper helper, String sku, int resultCode, Intent data) {
		result = null;
		// Uses request code 7. The callback stores the result and purchase in fields, so result
		// stays null if the helper never calls back.
		helper.launchPurchaseFlow(game, sku, 7, (r, p) -> { result = r; purchase = p; }, "");
		assertTrue(helper.handleActivityResult(7, resultCode, data));
		return result;
	}

	@Test
	public void activityResultsMapToResponsesAndPurchaseJsonAndSignatureAreChecked() throws Exception {
		BillingService.paid = true;
		startGame();
		IabHelper helper = new IabHelper(game, game.getString(R.string.IAB_LICENSE_KEY));
		helper.startSetup(r -> assertTrue(r.isSuccess()));
		Host.idle();
		helper.launchPurchaseFlow(game, "a", 7, (r, p) -> { }, "");
		// Request code 8 is not the helper's pending request, so the result is not handled.
		assertFalse(helper.handleActivityResult(8, Activity.RESULT_OK, new Intent()));

		Intent screen = storeScreen(game);
		// A canceled result and response code 1 both give -1005, and code 6 passes through as 6. A
		// successful result with no response data gives -1003.
		assertEquals(-1005, answer(helper, "b", Activity.RESULT_CANCELED, new Intent()).getResponse());
		assertEquals(-1005, answer(helper, "c", Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 1)).getResponse());
		assertEquals(6, answer(helper, "d", Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6)).getResponse());
		assertEquals(-1003, answer(helper, "e", Activity.RESULT_OK, new Intent().putExtra("X", 0)).getResponse());
		// Purchase data that is not JSON, or JSON holding only a token, gives -1003. The sku takes
		// the JSON's length so each purchase is distinct.
		for (String json : new String[] { "not json", "{\"purchaseToken\":\"t\"}" }) {
			Intent data = new Intent().putExtras(screen).putExtra("INAPP_PURCHASE_DATA", json);
			assertEquals(-1003, answer(helper, "f" + json.length(), Activity.RESULT_OK, data).getResponse());
		}
		// The screen's own extras carry a signature that the key refuses, which gives -1004 and no
		// purchase.
		IabResult refused = answer(helper, "g", Activity.RESULT_OK, new Intent().putExtras(screen));
		assertTrue(refused.isFailure());
		assertEquals(-1004, refused.getResponse());
		assertNull(purchase);
	}
}
