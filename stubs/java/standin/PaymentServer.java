/*
 * Stand-in for the payment server of the payment SDK (com.ixrorio.kuronekopayment.ServerManager),
 * which is not here. It answers on the stand-in server under "/kpay/real" and "/kpay/alpha" (the
 * two domains; install() points ServerManager's settings at them) with the form posts and JSON
 * answers ServerManager sends and reads ("result" 0 is success).
 *
 * - Transaction numbers: a new one for each request naming a game and a product.
 * - Delivery (a store purchase) and development delivery: nothing is delivered (result 1, the
 *   purchase's order among the failure orders).
 * - Error reports: recorded in {@link #errorLogs}; a test may set {@link #refuseReports}.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentServer {

	/** Only a test sets this: error reports are then refused (counted in {@link #reportAttempts}). */
	public static volatile boolean refuseReports;
	/** The error logs received, as sent. */
	public static final List<String> errorLogs = Collections.synchronizedList(new ArrayList<String>());
	/** Every request, "domain path" ("alpha /api/deliver_dev"), in order. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static volatile int reportAttempts;

	/** Transaction number to the parameters it was issued for. */
	private static final Map<String, Map<String, String>> transactions = new HashMap<String, Map<String, String>>();
	private static long lastSeqNo;

	private PaymentServer() {
	}

	/** Registers the paths of both domains and points ServerManager at them; state starts afresh. */
	public static synchronized void install() {
		refuseReports = false;
		errorLogs.clear();
		calls.clear();
		reportAttempts = 0;
		transactions.clear();
		lastSeqNo = 2000000L;
		String base = StandInServer.baseUrl();
		com.ixrorio.kuronekopayment.ServerManager.realUrl = base + "/kpay/real";
		com.ixrorio.kuronekopayment.ServerManager.alphaUrl = base + "/kpay/alpha";
		for (final String domain : new String[] { "real", "alpha" }) {
			String prefix = "/kpay/" + domain;
			StandInServer.handle(prefix + "/api/transaction", request -> json(domain, request, transaction(request)));
			StandInServer.handle(prefix + "/api/deliver_dev", request -> json(domain, request, deliverDev(request)));
			StandInServer.handle(prefix + "/api/deliver", request -> json(domain, request, deliverPurchase(request)));
			StandInServer.handle(prefix + "/api/error_log", request -> json(domain, request, errorLog(request)));
		}
	}

	private static StandInServer.Reply json(String domain, StandInServer.Request request, JSONObject answer) {
		calls.add(domain + " " + request.path.substring(request.path.indexOf("/api/")));
		return new StandInServer.Reply(200, "application/json; charset=UTF-8", answer.toString());
	}

	private static JSONObject transaction(StandInServer.Request request) {
		if (request.param("game_id").isEmpty() || request.param("prod_id").isEmpty()) {
			return result(1);
		}
		String seqNo;
		synchronized (PaymentServer.class) {
			seqNo = String.valueOf(++lastSeqNo);
			transactions.put(seqNo, new HashMap<String, String>(request.params));
		}
		return put(result(0), "trx_seq", seqNo);
	}

	private static Map<String, String> find(String seqNo) {
		synchronized (PaymentServer.class) {
			return transactions.get(seqNo);
		}
	}

	/** The development delivery: the transaction's product, no store purchase. */
	private static JSONObject deliverDev(StandInServer.Request request) {
		Map<String, String> trx = find(request.param("trx_seq"));
		if (trx == null) {
			return result(2);
		}
		return unpaid("");
	}

	/** The delivery of a store purchase: the order named in the signed purchase data. */
	private static JSONObject deliverPurchase(StandInServer.Request request) {
		Map<String, String> trx = find(request.param("trx_seq"));
		String orderId;
		try {
			orderId = new JSONObject(request.param("signed_data")).optString("orderId");
		} catch (JSONException e) {
			trx = null;
			orderId = "";
		}
		if (trx == null) {
			return result(2);
		}
		return unpaid(orderId);
	}

	private static JSONObject unpaid(String orderId) {
		JSONObject answer = result(1);
		put(answer, "success_orders", new JSONArray());
		put(answer, "failure_orders", new JSONArray().put(put(new JSONObject(), "order_id", orderId)));
		return answer;
	}

	private static JSONObject errorLog(StandInServer.Request request) {
		reportAttempts++;
		if (refuseReports || request.param("log").isEmpty()) {
			return result(1);
		}
		errorLogs.add(request.param("log"));
		return result(0);
	}

	private static JSONObject result(int code) {
		return put(new JSONObject(), "result", code);
	}

	private static JSONObject put(JSONObject object, String name, Object value) {
		try {
			return object.put(name, value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
