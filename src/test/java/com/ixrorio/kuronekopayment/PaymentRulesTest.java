/*
 * Checks the payment SDK's rules in isolation. It covers how the developer payload joins a
 * transaction sequence number with the game's payload and splits them again, and how store
 * response codes 0 to 6 map to result levels. It also checks how a purchase JSON string is read
 * into a verified purchase, and which level code and notes the error log carries. The error-log
 * test needs an Activity to get a payment instance, so it runs under Robolectric and reaches the
 * private getErrorLog by reflection through the log helper. That helper also asserts that every
 * log echoes the sequence number as trx_seq.
 */
package com.ixrorio.kuronekopayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The payment SDK's rules: the developer payload, store codes, the purchase JSON, error-log codes. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {

	@Test
	public void developerPayloadCarriesTransactionAndGamePayload() {
		// The game payload "a:b" contains a colon and must still come back whole after composing
		// and splitting.
		String composed = BillingServiceUtils.composeDevPayload("2000001", "a:b");
		assertEquals("2000001", BillingServiceUtils.getSeqNoFromDevPayload(composed));
		assertEquals("a:b", BillingServiceUtils.getPayload(composed));
		// An empty game payload comes back as an empty string, not null.
		assertEquals("", BillingServiceUtils.getPayload(BillingServiceUtils.composeDevPayload("2000002", "")));
		// a payload the SDK did not compose has no transaction and stays as it is
		assertEquals("", BillingServiceUtils.getSeqNoFromDevPayload("plain"));
		assertEquals("plain", BillingServiceUtils.getPayload("plain"));
		// Null input yields an empty sequence number rather than an exception.
		assertEquals("", BillingServiceUtils.getSeqNoFromDevPayload(null));
	}

	@Test
	public void storeResponseCodesMapToLevels() {
		PaymentResult.Level[] expected = { PaymentResult.Level.RESULT_OK, PaymentResult.Level.RESULT_USER_CANCELED,
				PaymentResult.Level.RESULT_SERVICE_UNAVAILABLE, PaymentResult.Level.RESULT_BILLING_UNAVAILABLE,
				PaymentResult.Level.RESULT_ITEM_UNAVAILABLE, PaymentResult.Level.RESULT_DEVELOPER_ERROR,
				PaymentResult.Level.RESULT_ERROR };
		// Codes and expected levels pair by index, so both arrays must keep the same order and
		// length; the assertion message names the failing code.
		int[] codes = { 0, 1, 2, 3, 4, 5, 6 };
		for (int i = 0; i < codes.length; i++) {
			assertEquals("code " + codes[i], expected[i], PaymentResult.Level.valueOf(codes[i]));
		}
	}

	@Test
	public void purchaseJsonIsRead() throws Exception {
		// purchaseTime is put as a long, and purchaseState 0 must read as PURCHASED while 1 reads
		// as CANCELED.
		BillingSecurity.VerifiedPurchase vp = BillingSecurity.verifyPurchase(new JSONObject()
				.put("orderId", "o.1").put("packageName", "jp.co.drabenix.vegefru").put("productId", "item01")
				.put("purchaseTime", 1234L).put("purchaseState", 0).put("developerPayload", "2000001:")
				.put("purchaseToken", "tok").toString());
		assertEquals(Arrays.asList("o.1", "jp.co.drabenix.vegefru", "item01", "2000001:", "tok"),
				Arrays.asList(vp.orderId, vp.packageName, vp.productId, vp.developerPayload, vp.purchaseToken));
		assertEquals(1234L, vp.purchaseTime);
		assertEquals(BillingSecurity.PurchaseState.PURCHASED, vp.purchaseState);
		// A JSON holding only purchaseState still parses, so missing fields do not make the read
		// fail.
		assertEquals(BillingSecurity.PurchaseState.CANCELED,
				BillingSecurity.verifyPurchase("{\"purchaseState\":1}").purchaseState);
		// Text that is not JSON must surface as JSONException; fail() catches the case where it is
		// accepted.
		try {
			BillingSecurity.verifyPurchase("not json");
			fail();
		} catch (JSONException expectedFailure) {
			// signed data that is no purchase is refused
		}
	}

	@Test
	public void errorLogsCarryLevelCodes() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		KuronekoPayment payment = KuronekoPayment.getInstance(activity, null);
		try {
			// Item, signature and remote errors share -60, while a user cancel has its own -61.
			assertEquals("-60", code(payment, PaymentResult.Level.RESULT_ITEM_UNAVAILABLE, null));
			assertEquals("-60", code(payment, PaymentResult.Level.SIGNATURE_VERIFICATION_ERROR, null));
			assertEquals("-60", code(payment, PaymentResult.Level.REMOTE_EXCEPTION, null));
			assertEquals("-61", code(payment, PaymentResult.Level.RESULT_USER_CANCELED, null));
			// For DELIVER_ITEM_ERROR the code follows the attached exception: connect timeout -20,
			// socket timeout -21, any other IOException -22, none -30. Both timeout classes are
			// IOExceptions, so the timeouts must be told apart before the general IOException
			// case.
			assertEquals("-20", code(payment, PaymentResult.Level.DELIVER_ITEM_ERROR, new ConnectTimeoutException()));
			assertEquals("-21", code(payment, PaymentResult.Level.DELIVER_ITEM_ERROR, new SocketTimeoutException()));
			assertEquals("-22", code(payment, PaymentResult.Level.DELIVER_ITEM_ERROR, new IOException()));
			assertEquals("-30", code(payment, PaymentResult.Level.DELIVER_ITEM_ERROR, null));
			// These levels put no level_code key in the log, and code() turns its absence into
			// null.
			assertEquals(null, code(payment, PaymentResult.Level.GET_TRANSACTION_ID_ERROR, null));
			assertEquals(null, code(payment, PaymentResult.Level.BILLING_UNSUPPORTED, null));

			// A 200-character message, built as 200 NUL chars replaced by 'x', must be cut to 128
			// characters in note2.
			JSONObject log = log(payment, PaymentResult.Level.RESULT_ERROR, null, new String(new char[200]).replace('\0', 'x'));
			assertEquals(128, log.getString("note2").length());
			// note1 holds the level's name, and note3 holds the request description req=1 that
			// log() sets on the product.
			assertEquals("RESULT_ERROR", log.getString("note1"));
			assertEquals("req=1", log.getString("note3"));
			assertFalse(log.getString("notedate1").isEmpty());
		} finally {
			// Releasing in finally keeps the resource from being left held when an assertion
			// fails.
			payment.releaseResource();
		}
	}

	private static String code(KuronekoPayment payment, PaymentResult.Level level, Exception e) throws Exception {
		JSONObject log = log(payment, level, e, "message");
		// level_code is optional in the log, so its absence maps to null for the assertions.
		return log.has("level_code") ? log.getString("level_code") : null;
	}

	private static JSONObject log(KuronekoPayment payment, PaymentResult.Level level, Exception e, String message)
			throws Exception {
		// Builds a result with the level and an error message carrying the text and exception.
		// getErrorLog is then called with sequence number 2000001 and product item01.
		PaymentResult result = new PaymentResult(level);
		KuronekoErrorMessage error = new KuronekoErrorMessage();
		error.setErrorMessage(message);
		error.setException(e);
		result.setErrorMessage(error);
		Product product = new Product.Builder("item01").reqDecriptionToGameServer("req=1").build();
		// getErrorLog is private, so it is called through Robolectric's reflection helper with
		// explicit parameter types.
		String json = ReflectionHelpers.callInstanceMethod(payment, "getErrorLog", ClassParameter.from(String.class, "2000001"),
				ClassParameter.from(Product.class, product), ClassParameter.from(PaymentResult.class, result));
		JSONObject log = new JSONObject(json);
		assertEquals("2000001", log.getString("trx_seq"));
		return log;
	}
}
