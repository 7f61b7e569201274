package com.ixrorio.kuronekopayment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment server: transaction numbers, item delivery and error reports. Requests are form
 * posts; answers are JSON objects whose "result" is 0 on success.
 */
public class ServerManager {

	/**
	 * Which payment server to use: REAL for released games, ALPHA for development and inspection.
	 */
	public enum Domain {
		REAL, ALPHA
	}

	/** Base URL of the REAL payment server (a setting; runs point it at their own server). */
	public static String realUrl = "https://payment.example.invalid";
	/** Base URL of the ALPHA payment server (a setting; runs point it at their own server). */
	public static String alphaUrl = "https://alpha.payment.example.invalid";

	static final String PATH_TRANSACTION = "/api/transaction";
	static final String PATH_DELIVER = "/api/deliver";
	static final String PATH_DELIVER_DEV = "/api/deliver_dev";
	static final String PATH_ERROR_LOG = "/api/error_log";

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * One order the server reports on: the store's order id and the game server's answer for it.
	 */
	public static class DeliverOrder {
		public final String orderId;
		public final String gameServerDescription;

		DeliverOrder(String orderId, String gameServerDescription) {
			this.orderId = orderId;
			this.gameServerDescription = gameServerDescription;
		}
	}

	/**
	 * The server's answer. The order lists are empty, never null.
	 */
	public static class ServerResult {
		public boolean success;
		public String transactionId = "";
		public List<DeliverOrder> successOrders = new ArrayList<DeliverOrder>();
		public List<DeliverOrder> failureOrders = new ArrayList<DeliverOrder>();
	}

	private volatile Domain domain = Domain.REAL;

	public void setDomain(Domain domain) {
		this.domain = domain;
	}

	/**
	 * Asks for a new transaction number for the purchase the parameters describe.
	 */
	public ServerResult getTransactionSeqNo(Map<String, String> params) throws IOException, JSONException {
		return post(PATH_TRANSACTION, params);
	}

	/**
	 * Asks the server to deliver the items of a store purchase.
	 */
	public ServerResult deliverItems(String seqNo, String signedData, String signature) throws IOException, JSONException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("trx_seq", seqNo);
		params.put("signed_data", signedData);
		params.put("signature", signature);
		return post(PATH_DELIVER, params);
	}

	/**
	 * Asks the server to deliver the transaction's item without a store purchase (development).
	 */
	public ServerResult deliverItemsDevMode(String seqNo) throws IOException, JSONException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("trx_seq", seqNo);
		return post(PATH_DELIVER_DEV, params);
	}

	/**
	 * Sends one error log (a JSON object).
	 * @return {@code true} when the server accepted it
	 */
	public boolean reportError(String errorLog) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("log", errorLog);
		try {
			return post(PATH_ERROR_LOG, params).success;
		} catch (Exception e) {
			KPayLog.d("ServerManager", "reportError: " + e);
			return false;
		}
	}

	private String baseUrl() {
		return domain == Domain.ALPHA ? alphaUrl : realUrl;
	}

	private ServerResult post(String path, Map<String, String> params) throws IOException, JSONException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			String value = entry.getValue() == null ? "" : entry.getValue();
			form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		byte[] body = form.toString().getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try {
				conn.connect();
			} catch (SocketTimeoutException e) {
				ConnectTimeoutException timeout = new ConnectTimeoutException(e.getMessage());
				timeout.initCause(e);
				throw timeout;
			}
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();

			ServerResult result = new ServerResult();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return result;
			}
			JSONObject json = new JSONObject(read(conn.getInputStream()));
			result.success = json.optInt("result", -1) == 0;
			result.transactionId = json.optString("trx_seq", "");
			readOrders(json.optJSONArray("success_orders"), result.successOrders);
			readOrders(json.optJSONArray("failure_orders"), result.failureOrders);
			return result;
		} finally {
			conn.disconnect();
		}
	}

	private static void readOrders(JSONArray array, List<DeliverOrder> into) throws JSONException {
		if (array == null) {
			return;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject order = array.getJSONObject(i);
			into.add(new DeliverOrder(order.optString("order_id", ""), order.optString("gs_response", "")));
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		while ((length = in.read(buffer)) > 0) {
			out.write(buffer, 0, length);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
