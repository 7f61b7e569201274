/*
 * Runs in-app purchases for one Activity through a single shared instance, from the server's
 * transaction number to item delivery and the listener's result. requestPurchase sets up billing
 * if needed, then RequestPurchaseTask gets a transaction number from serverManager, stores it in
 * currentTranxInfo and opens KuronekoPaymentActivity with a developer payload built from it. The
 * package-private handle methods read currentTranxInfo, so a request must have set it before they
 * run; a completed purchase is verified, consumed and delivered by background tasks, and the
 * listener is called on the UI thread. Error logs wait in a queue drained by one worker thread,
 * are saved to the database by releaseResource and reloaded at construction, where failed consumes
 * stored earlier are retried too.
 */
package com.ixrorio.kuronekopayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ixrorio.kuronekopayment.util.Base64;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

/** The KuronekoPayment class is a singleton object, which should be initialized with an Activity.
 */
public final class KuronekoPayment {
	/**
	 * The internal payment mode, which is set by {@link KuronekoPayment#setPaymentMode(PaymentMode)}.
	 *  
	 *
	 */
	public enum PaymentMode {
		/**
		 * Normal mode
		 * 
		 */
		RELEASE, 
		
		/**
		 * QA mode, which purchases the Google test item instead of the real product
		 * 
		 */
		QA, 
		/**
		 * DEV mode, which will skip the IAP processing
		 * 
		 */
		DEVELOP
	}
	
	private static final String TAG = "KuronekoPayment";
	
	/**
	 * Set true only when helper setup reports RESULT_OK; until then each requestPurchase runs the
	 * setup again before purchasing.
	 */
	private boolean billingSupported;
	
	/**
	 * Created lazily by getInstance and cleared by releaseResource, after which the next
	 * getInstance call builds a new instance.
	 */
	private static KuronekoPayment _instance;
	/**
	 * Static so the inner tasks can reach it through getIabHelper; replaced by each construction
	 * and set to null by releaseResource.
	 */
	private static KuronekoIabHelper kuronekoHelper;
	
	/**
	 * The single thread that runs the error-log sender loop; releaseResource calls shutdownNow on
	 * it, which interrupts a wait in poll or sleep.
	 */
	private ExecutorService logExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Loop flag for the sender; cleared in releaseResource just before the executor is shut down.
	 */
	private boolean workerRunning = true;
	/**
	 * JSON error logs waiting to be sent: filled from the database at construction, by
	 * sendErrorLog and by re-queued failed sends, and written back to the database by
	 * releaseResource.
	 */
	private final LinkedBlockingQueue<String> errorLogList = new LinkedBlockingQueue<String>();
	private KuronekoPaymentDatabase kuronekoDB;
	private PaymentMode payMode = PaymentMode.RELEASE;
	/**
	 * Held for the whole body of each RequestPurchaseTask, so two transaction-number requests
	 * never run their bodies at the same time.
	 */
	private final Object lock = new Object[] {};
	
	/**
	 * Static, so the domain chosen through setServerDomain is shared by every instance and
	 * outlives releaseResource.
	 */
	private static ServerManager serverManager = new ServerManager();
	/**
	 * Replaced on the UI thread when the server returns a transaction number; every handle method
	 * and the item-owned path read it and assume it is set.
	 */
	private TransactionInfo currentTranxInfo;
	
	/**
	 * Its member ID is overwritten on each accepted requestPurchase before the server query reads
	 * it.
	 */
	private final BillingGameInfo gameInfo;
	
	/**
	 * Used for resources, UI-thread posting, dialogs and starting activities; only the activity of
	 * the first getInstance call is kept.
	 */
	private Activity activity;
	
	/**
	 * Moves every persisted error log into the send queue, then deletes all log rows; the delete
	 * runs only when the queue is non-empty, e.g. 3 stored rows are queued and then removed, while
	 * 0 rows leaves the table untouched.
	 */
	private void getAllErrorLogs() {
		Cursor cursor = kuronekoDB.queryAllLogs();
		
		boolean hasRow = cursor.moveToFirst();
		
		while (hasRow) {
			String json = cursor.getString(cursor.getColumnIndex("jsonLog"));
			errorLogList.add(json);
			hasRow = cursor.moveToNext();
		}
		cursor.close();
		
		if (errorLogList.size() > 0) {
			kuronekoDB.deleteAllLog();
		}
		
	}
	
	/**
	 * Reads every stored failed-consume row into a list and closes the cursor before changing the
	 * table, so the deletion does not disturb the rows being read.
	 */
	private void processAllConsumeLogs() {
		List<String[]> consumeList = new ArrayList<String[]>();
		Cursor cursor = kuronekoDB.queryAllTokens();
		boolean hasRow = cursor.moveToFirst();
		while (hasRow) {
			String token = cursor.getString(cursor.getColumnIndex("token"));
			String seqno = cursor.getString(cursor.getColumnIndex("seqno"));
			String itemId = cursor.getString(cursor.getColumnIndex("itemid"));
			// Element order matches ConsumeItemTask's parameters: product ID, purchase token,
			// seqNo. With no callbacks passed, a retry that fails again only re-inserts its row
			// because the seqNo is non-empty.
			consumeList.add(new String[]{itemId, token, seqno});
			hasRow = cursor.moveToNext();
		}
		cursor.close();
		
		if (consumeList.size() > 0) {
			// Delete retrieved items before retrying consumption
			kuronekoDB.delAllConsumeLog();
			
			// Each retry runs as its own task; none reports back to a listener.
			for(String[] item : consumeList) {
				new ConsumeItemTask().execute(item);
			}
		}
	}
	
	/**
	 * Counts the stored error-log rows by walking the cursor; releaseResource uses the count as
	 * the base for new row IDs.
	 */
	private int getErrorLogCount() {
		int logCount = 0;
		
		Cursor cursor = kuronekoDB.queryAllLogs();
		boolean hasRow = cursor.moveToFirst();
		
		while (hasRow) {
			logCount++;
			hasRow = cursor.moveToNext();
		}
		cursor.close();
		
		return logCount;
	}
	
	
	/**
	 * The order matters: the database is opened and its consume table checked before any query,
	 * the helper exists before the consume retries start, and stored logs are queued before the
	 * sender starts.
	 */
	private KuronekoPayment(Activity activity, BillingGameInfo gameInfo) {
		this.activity = activity;
		this.gameInfo = gameInfo;
		
		kuronekoDB = new KuronekoPaymentDatabase(activity.getApplicationContext());
		kuronekoDB.checkUpgradeConsumeLogTbl();
		
		// The consume retries below run on a background thread through getIabHelper().
		kuronekoHelper = new KuronekoIabHelper(activity, this);
		
		// Process all consume failed logs
		processAllConsumeLogs();
		
		// Loading before startErrorLogSender means the worker's first poll already sees the logs
		// from earlier sessions.
		getAllErrorLogs();
		
		startErrorLogSender();
	}
	
	/**
	 * Returns {@code KuronekoPayment} instance
	 * @param activity The current activity should be passed
	 * @param gameInfo Information of users and applications, which will be requested to the billing service
	 * @return KuronekoPayment object
	 */
	public static KuronekoPayment getInstance(Activity activity, BillingGameInfo gameInfo) {
		
		// Only the first call's activity and gameInfo are used; later calls return the same
		// instance with the original arguments until releaseResource clears it.
		if (_instance == null) {
			_instance = new KuronekoPayment(activity, gameInfo);
		}
		return _instance;
	}
	
	/**
	 * Returns null once releaseResource has run.
	 */
	static KuronekoIabHelper getIabHelper() {
		return kuronekoHelper;
	}
	
	/**
	 * Rejects a null product, a null or empty product ID, or a product whose check() fails; the
	 * listener is not examined. For an ID of "" the result is false, so requestPurchase returns
	 * false without touching gameInfo.
	 */
	private boolean acceptRequest(Product product, PurchaseListener listener) {
		boolean accept = true;
		if (product == null || 
				product.getId() == null || 
				"".equals(product.getId()) || !product.check()) {
			accept = false;
		}
		return accept;
	}
	
	private void startErrorLogSender() {
		logExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// logError returns after a 5 s empty poll, so while idle the flag is rechecked
				// about every 5 seconds.
				while(workerRunning) {
					logError();
				}
			}

			// Sends queued logs one at a time; a send that fails puts the log back at the tail and
			// pauses 10 s, so other logs get a turn and the server is not retried in a tight loop.
			// Returns when the queue stays empty for 5 s and breaks on interruption.
			private void logError() {
				String errorLog = null;
				while (true) {
					try {
						// Reset each turn so a log already re-queued after a failed send is not
						// added a second time when the loop breaks.
						errorLog = null;
						errorLog = errorLogList.poll(5000, TimeUnit.MILLISECONDS);
						if (errorLog == null)
							return;
						
						boolean sendSuccessful = serverManager.reportError(errorLog);
						if (!sendSuccessful) {
							errorLogList.add(errorLog);
							errorLog = null;
							Thread.sleep(10000);
						}
					} catch (InterruptedException e) {
						break;
					}
				}
				
				// Puts back a log that was taken from the queue but not sent when the loop broke,
				// so it is not lost.
				if (errorLog != null) {
					errorLogList.add(errorLog);
				}
				
			}
		});
	}
	
	/**
	 * Only queues the log; the worker thread does the sending.
	 */
	private void sendErrorLog(String errorLog) {
		errorLogList.add(errorLog);
	}
	
	/**
	 * Builds the JSON error report: trx_seq, note1 with the level name, note2 with the message cut
	 * to its first 128 characters (a 200-character message keeps 128, a null message gives ""),
	 * note3 with the product's request description, notedate1 with the current time, empty
	 * notedate2 and notedate3, and a level_code chosen from the level.
	 */
	private String getErrorLog(String seqNo, Product product, PaymentResult result) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("trx_seq", seqNo);
		map.put("notedate2", "");
		map.put("notedate3", "");
		
		PaymentResult.Level level = result.getLevel();
		map.put("note1", level.toString());
		
		KuronekoErrorMessage errorMessage = result.getErrorMessage();
		if (errorMessage != null) {
			String message = errorMessage.getErrorMessage();
			if (message != null) {
				String subMessage = message;
				int msgLen = 128; 
				if (message.length() > msgLen) {
					subMessage = message.substring(0, msgLen);
				} 
				map.put("note2", subMessage);
			} else {
				map.put("note2", "");
			}
		} else {
			map.put("note2", "");
		}
		
		map.put("note3", product.getReqDecriptionToGameServer());
		map.put("notedate1", getFormatDatetime());
		
		// These seven levels all share level code "-60".
		if (level == PaymentResult.Level.RESULT_BILLING_UNAVAILABLE 
			|| level == PaymentResult.Level.RESULT_DEVELOPER_ERROR
			|| level == PaymentResult.Level.RESULT_ERROR
			|| level == PaymentResult.Level.RESULT_ITEM_UNAVAILABLE
			|| level == PaymentResult.Level.RESULT_SERVICE_UNAVAILABLE
			|| level == PaymentResult.Level.SIGNATURE_VERIFICATION_ERROR
			|| level == PaymentResult.Level.REMOTE_EXCEPTION) {
			
			map.put("level_code", "-60");
		} else if (level == PaymentResult.Level.RESULT_USER_CANCELED) {
			map.put("level_code", "-61");
		} else if (level == PaymentResult.Level.DELIVER_ITEM_ERROR) {
			// Delivery errors are split by the attached exception: connect timeout "-20", socket
			// timeout "-21", any other exception "-22", and no exception or no message "-30".
			// Levels not named in this chain get no level_code key.
			if (errorMessage != null) {
				Exception exception = errorMessage.getException();
				if (exception != null) {
					if (exception instanceof ConnectTimeoutException) {
						map.put("level_code", "-20");
					} else if (exception instanceof SocketTimeoutException) {
						map.put("level_code", "-21");
					} else {
						map.put("level_code", "-22");
					}
				} else {
					map.put("level_code", "-30");
				}
			} else {
				map.put("level_code", "-30");
			}
		}
		
		// Built from a HashMap, so key order in the JSON is not fixed.
		return new JSONObject(map).toString();
	}
	
	/**
	 * Current local time as 14 digits, year to second, with a 24-hour clock; shared by error logs
	 * and support mails.
	 */
	private String getFormatDatetime() {
		 SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		 return df.format(new Date());
	}
	
	/**
	 * Enable or disable the log of KuronekoPayment SDK
	 * @param enabled Logs will print out if it's {@code true}. {@code false} means log disabled.
	 */
	public static void enableLog(boolean enabled) {
		// Static flag, so it applies to every instance.
		KPayLog.debug = enabled;
	}
	
	/**
	 * Requests a item purchase to the billing server (interface to payment page)
	 * 
	 * @param product The product that will be purchased
	 * @param memberId The member ID
	 * @param listener PurchaseListener callback
	 * @return {@code true} if the application should request to the billing server, otherwise {@code false}.
	 * <br> If it returns {@code false}, there should be missing parameters in specified product, such as product ID.
	 */
	public boolean requestPurchase(final Product product, String memberId, final PurchaseListener listener) {
		// Returns false at once for a rejected product; otherwise the purchase continues
		// asynchronously and the outcome reaches the listener.
		if (acceptRequest(product, listener)) {
			gameInfo.setMemberId(memberId);
			// Billing is set up first; the purchase starts only in the setup callback, and the
			// return value is whatever startSetup reports.
			if (!billingSupported) {
				KuronekoIabHelper.OnIabSetupFinishedListener setupListener = new KuronekoIabHelper.OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(PaymentResult result) {
						// Marking support here lets later requests go straight to
						// RequestPurchaseTask.
						if (result.getLevel() == PaymentResult.Level.RESULT_OK) {
							billingSupported = true;
							
							new RequestPurchaseTask().execute(product, listener);
						} else {
							// A setup failure reaches the listener as BILLING_UNSUPPORTED with an
							// empty seqNo, keeping the setup's exception when there is one; no
							// error log is queued.
							PaymentResult unsupportedResult = new PaymentResult(PaymentResult.Level.BILLING_UNSUPPORTED);
							KuronekoErrorMessage errMessage = new KuronekoErrorMessage();
							errMessage.setErrorMessage(getLocalizeString("error_message_billing_unsupported"));
							if (result.getErrorMessage() != null)
								errMessage.setException(result.getErrorMessage().getException());
							
							unsupportedResult.setErrorMessage(errMessage);
							
							listener.onPurchase("", unsupportedResult);
						}
					}
				};
				return getIabHelper().startSetup(setupListener);
			} else {
				new RequestPurchaseTask().execute(product, listener);
				return true;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * The purchase screen gets the product ID and the developer payload that carries the
	 * transaction number as extras.
	 */
	private void startKuronekoActivity(String productId, String payload) {
		Intent intent = new Intent();
		intent.setClass(activity.getApplicationContext(), KuronekoPaymentActivity.class);
		intent.putExtra("com.ixrorio.kuronekopayment.productid", productId);
		intent.putExtra("com.ixrorio.kuronekopayment.payload", payload);
		activity.startActivity(intent);
	}

	/**
	 * Reports a billing-service RemoteException as REMOTE_EXCEPTION, which getErrorLog codes as
	 * "-60", queues the log and notifies the current transaction's listener.
	 */
	void handlePurchaseResult(RemoteException ex) {
		PaymentResult result = new PaymentResult(PaymentResult.Level.REMOTE_EXCEPTION);
		KuronekoErrorMessage errorMessage = new KuronekoErrorMessage();
		errorMessage.setException(ex);
		errorMessage.setErrorMessage(getLocalizeString("error_message_in_app_billing"));
		
		result.setErrorMessage(errorMessage);
		
		String errorLog = getErrorLog(currentTranxInfo.getSeqNo(), currentTranxInfo.getProduct(), result);
		sendErrorLog(errorLog);
		currentTranxInfo.getListener().onPurchase(currentTranxInfo.getSeqNo(), result);
	}
	
	/**
	 * Code 7 consumes the item already owned and then restarts the purchase; code 8 produces no
	 * callback at all; every other code becomes an error result that is logged and passed to the
	 * listener.
	 */
	void handlePurchaseResult(int resultCode) {
		// BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
		if (resultCode == 7) {
			// With an empty seqNo nothing happens and the listener is not called.
			if (!TextUtils.isEmpty(currentTranxInfo.getSeqNo())) {
				String seqNo = currentTranxInfo.getSeqNo();
				// A token exists for this seqNo only if an earlier consume of it failed and
				// ConsumeItemTask stored it.
				String token = kuronekoDB.queryToken(seqNo);
				if (!TextUtils.isEmpty(token)) {
					final Product product = currentTranxInfo.getProduct();
					Runnable onConsumed = new Runnable() {
						@Override
						public void run() {
							// Runs a new RequestPurchaseTask, which fetches a fresh transaction
							// number and replaces currentTranxInfo.
							new RequestPurchaseTask()
							.execute(product, currentTranxInfo.getListener());
						}
					};
					Runnable onFailed = new Runnable() {
						@Override
						public void run() {
							KPayLog.d(TAG, "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED. and consuming process is failed.");
							// A failed consume is reported back through this method with the
							// helper's error code.
							handlePurchaseResult(KuronekoIabHelper.BILLING_RESPONSE_RESULT_ERROR);
						}
					};
					// The stored row is removed before the retry, so a repeat failure leaves only
					// the row that ConsumeItemTask inserts again.
					kuronekoDB.delConsumeLog(seqNo);
					new ConsumeItemTask().execute(product.getId(), token, seqNo, onConsumed, onFailed);
				} else {
					final Product product = currentTranxInfo.getProduct();
					Runnable onConsumed = new Runnable() {
						@Override
						public void run() {
							new RequestPurchaseTask()
							.execute(product, currentTranxInfo.getListener());
						}
					};
					Runnable onFailed = new Runnable() {
						@Override
						public void run() {
							handlePurchaseResult(KuronekoIabHelper.BILLING_RESPONSE_RESULT_ERROR);
						}
					};
					// With no stored token the owned items are queried and the one matching the
					// product is consumed.
					new QueryPurchasedItemsTask().execute(product, onConsumed, onFailed);
				}
			}
		} else if (resultCode != 8) { 
			// Level.valueOf maps the code; the generic in-app billing message is replaced for the
			// canceled and item-unavailable levels.
			PaymentResult result = new PaymentResult(PaymentResult.Level.valueOf(resultCode));
			
			String error_message = getLocalizeString("error_message_in_app_billing");
			if (result.getLevel() == PaymentResult.Level.RESULT_USER_CANCELED) {
				// BILLING_RESPONSE_RESULT_USER_CANCELED
				error_message = getLocalizeString("error_message_user_canceled");
			} else if (result.getLevel() == PaymentResult.Level.RESULT_ITEM_UNAVAILABLE) {
				// BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE
				error_message = getLocalizeString("error_message_item_unavailable");
			} 
			KuronekoErrorMessage errorMessage = new KuronekoErrorMessage();
			errorMessage.setErrorMessage(error_message);
	
			result.setErrorMessage(errorMessage);
			
			// The log is queued before the listener is called, so it is recorded even if the
			// listener throws.
			String errorLog = getErrorLog(currentTranxInfo.getSeqNo(), currentTranxInfo.getProduct(), result);
			sendErrorLog(errorLog);
			
			currentTranxInfo.getListener().onPurchase(currentTranxInfo.getSeqNo(), result);
		}
	}
	
	/**
	 * Consumes the owned item the same way as code 7 in handlePurchaseResult, but success and
	 * failure both end in handlePurchaseResult(1) instead of restarting the purchase.
	 */
	void handlePurchaseResultItemOwned() {
		if (!TextUtils.isEmpty(currentTranxInfo.getSeqNo())) {
			String seqNo = currentTranxInfo.getSeqNo();
			String token = kuronekoDB.queryToken(seqNo);
			if (!TextUtils.isEmpty(token)) {
				final Product product = currentTranxInfo.getProduct();
				final Runnable reportCanceled = new Runnable() {
					@Override
					public void run() {
						handlePurchaseResult(1);
					}
				};
				// Same reason as in handlePurchaseResult: the stored row is dropped so a repeat
				// failure leaves a single row.
				kuronekoDB.delConsumeLog(seqNo);
				new ConsumeItemTask().execute(product.getId(), token, seqNo, reportCanceled, reportCanceled);
			} else {
				final Product product = currentTranxInfo.getProduct();
				final Runnable reportCanceled = new Runnable() {
					@Override
					public void run() {
						handlePurchaseResult(1);
					}
				};
				new QueryPurchasedItemsTask().execute(product, reportCanceled, reportCanceled);
			}
		}
	}
	
	/**
	 * Unless skipVerification is true, the signature must verify and the parsed purchase must name
	 * this app's package and carry the current seqNo; a mismatch reports
	 * SIGNATURE_VERIFICATION_ERROR without queuing an error log. A purchase that is not PURCHASED
	 * is returned as RESULT_OK with no consume or delivery; a PURCHASED one is consumed and
	 * delivered.
	 */
	void handlePurchaseState(final String signedData, final String signature, boolean skipVerification) {
		try {
			
			if (!skipVerification) {
				BillingSecurity security = gameInfo.getSecurity();
				
				if (security.verify(signedData, signature)) {
					BillingSecurity.VerifiedPurchase vp = BillingSecurity.verifyPurchase(signedData);
					String packageName = activity.getPackageName();
					if (!vp.packageName.equals(packageName) || 
							!BillingServiceUtils.getSeqNoFromDevPayload(vp.developerPayload).equals(currentTranxInfo.getSeqNo())) {
						PaymentResult result = new PaymentResult(PaymentResult.Level.SIGNATURE_VERIFICATION_ERROR);
						KuronekoErrorMessage errorMessage = new KuronekoErrorMessage();
						errorMessage.setErrorMessage(getLocalizeString("error_message_signature_verify"));
						result.setErrorMessage(errorMessage);
						currentTranxInfo.getListener().onPurchase(currentTranxInfo.getSeqNo(), result);
						return;
					}
				} else {
					PaymentResult result = new PaymentResult(PaymentResult.Level.SIGNATURE_VERIFICATION_ERROR);
					KuronekoErrorMessage errorMessage = new KuronekoErrorMessage();
					errorMessage.setErrorMessage(getLocalizeString("error_message_signature_verify"));
					result.setErrorMessage(errorMessage);
					currentTranxInfo.getListener().onPurchase(currentTranxInfo.getSeqNo(), result);
					return;
				}
		
			}
			
			// Parsed again here because the skipVerification path has not parsed it yet.
			BillingSecurity.VerifiedPurchase vp = BillingSecurity.verifyPurchase(signedData);
			if (vp.purchaseState != BillingSecurity.PurchaseState.PURCHASED) {
				
				KPayLog.d(TAG, vp.orderId + " is returned. and PurchaseState is " + vp.purchaseState);
				
				PaymentResult result = new PaymentResult(PaymentResult.Level.RESULT_OK);
				// Keeps only the caller's payload part, so the listener sees what the product
				// supplied rather than the composed string.
				vp.developerPayload = BillingServiceUtils.getPayload(vp.developerPayload);
				
				result.setVerifiedPurchase(vp);
				
				KPayLog.d(TAG, "Notice: developerPayload:" + vp.developerPayload);
				currentTranxInfo.getListener().onPurchase(currentTranxInfo.getSeqNo(), result);
				
			} else {
				// Consume and delivery start together and do not wait for each other; a failed
				// consume is stored by ConsumeItemTask and retried at the next construction.
				new ConsumeItemTask().execute(currentTranxInfo.getProduct().getId(), vp.purchaseToken, currentTranxInfo.getSeqNo());
				// Must be stored before DeliverItemTask starts, because its success and cancel
				// paths read it.
				currentTranxInfo.setPurchasedVP(vp);
				new DeliverItemTask().execute(currentTranxInfo, signedData, signature);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handlePurchaseResult(6);
		}
	}
	
	/**
	 * Always verifies the signature.
	 */
	void handlePurchaseState(final String signedData, final String signature) {
		handlePurchaseState(signedData, signature, false);
	}
	
	/**
	 * Params are the product and the listener. Chooses the product ID for the mode, reads price
	 * and currency unless in DEVELOP, asks the server for a transaction number, then on the UI
	 * thread stores the transaction and starts the mode's purchase path.
	 */
	private class RequestPurchaseTask extends AsyncTask<Object, Void, Void> {
		
		@Override
		protected Void doInBackground(Object... params) {
			synchronized (lock) {
				final Product product = (Product)params[0];
				final PurchaseListener listener = (PurchaseListener)params[1];
						
				String productId = product.getId();
				if (payMode == PaymentMode.QA) {
					// QA mode looks up and sends the first test item ID to the server instead of
					// the real product ID.
					productId = KuronekoIabHelper.GOOGLE_TEST_ITEM_IDS[0];
				}
				
				String price = "";
				String currency = "";
				// DEVELOP skips the store lookup, so price and currency are sent as empty strings.
				if (payMode != PaymentMode.DEVELOP) {
					SkuDetails skuDetails = null;
					try {
						skuDetails = getIabHelper().querySkuDetails(productId);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// A failed or throwing lookup reports RESULT_ITEM_UNAVAILABLE with an empty
					// seqNo, and no server request is made.
					if (skuDetails == null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								PaymentResult result = new PaymentResult(PaymentResult.Level.RESULT_ITEM_UNAVAILABLE);
								KuronekoErrorMessage errorMessage = new KuronekoErrorMessage();
								errorMessage.setErrorMessage(getLocalizeString("error_message_item_unavailable"));
								result.setErrorMessage(errorMessage);
								listener.onPurchase("", result);
							}
						});
						return null;
					}
					price = skuDetails.getPrice();
					currency = skuDetails.getCurrencyCode();
				} 
				
				try {
					HashMap<String, String> queryMap = new HashMap<String, String>();
					queryMap.put("store_code", "2");
					queryMap.put("prod_id", productId);
					queryMap.put("game_id", gameInfo.getGameId());
					queryMap.put("device_name", Build.MODEL);
					queryMap.put("user_id", gameInfo.getMemberId());
					queryMap.put("pf_code", gameInfo.getPlatformCode());
					queryMap.put("pf_version", gameInfo.getPlatformVersion());
					queryMap.put("os_code", "2");
					queryMap.put("os_version", Build.VERSION.RELEASE);
					queryMap.put("gs_request_string", product.getReqDecriptionToGameServer());
					queryMap.put("price", price);
					queryMap.put("currency", currency);
					
					// A blocking network call, which is why it stays on the background thread.
					final ServerManager.ServerResult serverResult = serverManager.getTransactionSeqNo(queryMap);
					
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (serverResult.success) {
								KPayLog.d(TAG, "processing product id " + product.getId()
										+ " and current transactionId = " + serverResult.transactionId);
								
								// Set on the UI thread before the purchase screen starts, so the
								// later callbacks read this transaction; in QA mode it holds the
								// real product rather than the test one.
								currentTranxInfo = new TransactionInfo(serverResult.transactionId, product, listener);
								
								// Do not purchase, just deliver through the server
								if (payMode == PaymentMode.DEVELOP) {
									KPayLog.d(TAG, "DEVELOP mode is executing.");
									// No store purchase takes place; the server is asked to
									// deliver by seqNo alone.
									new DeliverItemTaskDevMode().execute(currentTranxInfo);
									
								// Purchase the Google test item
								} else if (payMode == PaymentMode.QA) {
									// The test product copies the managed flag, payload and
									// request description, so only its ID differs from the real
									// product.
									Product testProduct = 
											new Product.Builder(KuronekoIabHelper.GOOGLE_TEST_ITEM_IDS[0])
											.isManaged(product.isManaged())
											.payload(product.getPayload())
											.reqDecriptionToGameServer(product.getReqDecriptionToGameServer()).build();
	
									KPayLog.d(TAG, "QA mode is executing.");
									String devPayload = BillingServiceUtils.composeDevPayload(serverResult.transactionId, testProduct.getPayload());
									startKuronekoActivity(testProduct.getId(), devPayload);
								
								// Normal Mode
								} else {
									String devPayload = BillingServiceUtils.composeDevPayload(serverResult.transactionId, product.getPayload());
									startKuronekoActivity(product.getId(), devPayload);
								}
							} else {
								// An unsuccessful server result reports GET_TRANSACTION_ID_ERROR
								// with an empty seqNo; no error log is queued.
								PaymentResult result = new PaymentResult(PaymentResult.Level.GET_TRANSACTION_ID_ERROR);
								KuronekoErrorMessage errorMessage = new KuronekoErrorMessage();
								
								errorMessage.setErrorMessage(getLocalizeString("error_message_get_transaction_id"));
								
								result.setErrorMessage(errorMessage);
								listener.onPurchase("", result);
							}
						}
					});
					
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception from the query or the server call gives the same level, with
					// the exception attached.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							PaymentResult result = new PaymentResult(PaymentResult.Level.GET_TRANSACTION_ID_ERROR);
							KuronekoErrorMessage errorMessage = new KuronekoErrorMessage();
							errorMessage.setException(e);
							errorMessage.setErrorMessage(getLocalizeString("error_message_get_transaction_id"));
							
							result.setErrorMessage(errorMessage);
							listener.onPurchase("", result);
						}
					});
				}
			}
			return null;
		} 
		
	}

	/**
	 * Params are the product, then the Runnable for a successful consume and the one for failure.
	 * Owned items met before the match are consumed too, with no seqNo, so their failures are not
	 * stored. When the match is found, its own ConsumeItemTask runs onConsumed or onFailed and this
	 * task returns null, so nothing runs twice. onFailed also runs when no owned item matches or the
	 * query throws RemoteException.
	 */
	private class QueryPurchasedItemsTask extends AsyncTask<Object, Void, Runnable> {

		@Override
		protected Runnable doInBackground(Object... params) {
			Runnable result = null;
			Product product = (Product)params[0];
			Runnable onConsumed = (Runnable)params[1];
			Runnable onFailed = (Runnable)params[2];
			
			try {
				// A RemoteException from this query selects onFailed.
				ArrayList<String> purchasedDataList = getIabHelper().queryPurchases();
				
				boolean isFound = false;
				if (purchasedDataList.size() > 0) {
					// Consume purchased items until the requested one is found
					for (String data : purchasedDataList) {
						// Each owned entry is parsed and matched by product ID.
						BillingSecurity.VerifiedPurchase vp = BillingSecurity.verifyPurchase(data);
						
						if (product.getId().equals(vp.productId)) {
							new ConsumeItemTask().execute(vp.productId, vp.purchaseToken, "", onConsumed, onFailed);
							isFound = true;
							break;
						} else {
							new ConsumeItemTask().execute(vp.productId, vp.purchaseToken, "");
						}
					}
				}
				if (!isFound) {
					result = onFailed;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				result = onFailed;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Runnable result) {
			// onPostExecute runs on the UI thread, so the chosen callback runs there.
			if (result != null) {
				result.run();
			}
			
			super.onPostExecute(result);
		}
		
		
		
		
	}
	
	/**
	 * Delivers by seqNo alone in DEVELOP mode. Success reports RESULT_OK with a synthetic
	 * purchase: empty order ID and token, the current time and the product's own payload. Failure
	 * saves the error log to the database and offers retry or cancel.
	 */
	private class DeliverItemTaskDevMode extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			final TransactionInfo tranxInfo = (TransactionInfo)params[0];
			
			// Built up front so each catch can attach its exception; it becomes the listener's
			// result only if the user cancels.
			final PaymentResult pResult = new PaymentResult(PaymentResult.Level.DELIVER_ITEM_ERROR);
			pResult.setErrorMessage(new KuronekoErrorMessage());
			ServerManager.ServerResult serverResult = null;
			try {
				serverResult = serverManager.deliverItemsDevMode(tranxInfo.getSeqNo());
				
			} catch (ConnectTimeoutException e) {
				pResult.getErrorMessage().setException(e);
			} catch (SocketTimeoutException e) {
				pResult.getErrorMessage().setException(e);
			} catch (Exception e) {
				pResult.getErrorMessage().setException(e);
			}
			
			if (serverResult != null && serverResult.success) {
				final List<ServerManager.DeliverOrder> deliveredOrders = serverResult.successOrders;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
							
						PaymentResult result = new PaymentResult(PaymentResult.Level.RESULT_OK);
						// Only the first delivered order's description is used; an empty list
						// leaves it unset.
						if (deliveredOrders.size() > 0)
							result.setGameServerResponseContent(deliveredOrders.get(0).gameServerDescription);
						
						BillingSecurity.VerifiedPurchase vp = new BillingSecurity.VerifiedPurchase(BillingSecurity.PurchaseState.PURCHASED, "", tranxInfo.getProduct().getId(), "", 
								System.currentTimeMillis(), tranxInfo.getProduct().getPayload(), activity.getPackageName());
						result.setVerifiedPurchase(vp);
						tranxInfo.getListener().onPurchase(tranxInfo.getSeqNo(), result);
					} 
				});
			} else {
				pResult.getErrorMessage().setErrorMessage(getLocalizeString("error_message_item_deliver"));
				final String deliverErrorLog = getErrorLog(tranxInfo.getSeqNo(), tranxInfo.getProduct(), pResult);
				// Deleting then inserting at Integer.MAX_VALUE keeps one stored delivery log; if
				// the app stops before the user chooses, getAllErrorLogs queues it on the next
				// start.
				kuronekoDB.deleteLog(Integer.MAX_VALUE);
				kuronekoDB.insertErrorLog(Integer.MAX_VALUE, deliverErrorLog);
				
				// Built on the background thread and shown on the UI thread; it is not cancelable,
				// so the user must press retry or cancel.
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setCancelable(false);
				
				String packageName = activity.getPackageName();
				Resources resource = activity.getResources();
				builder.setTitle(activity.getString(resource.getIdentifier("deliver_dialog_title", "string", packageName)));
				builder.setMessage(activity.getString(resource.getIdentifier("deliver_dialog_message", "string", packageName)));
				
				builder.setPositiveButton(activity.getString(resource.getIdentifier("deliver_dialog_retry_button", "string", packageName)), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Retry runs a new task with the same transaction, so the seqNo is
							// unchanged.
							new DeliverItemTaskDevMode().execute(tranxInfo);
						}
					}
				);
				
				builder.setNegativeButton(activity.getString(resource.getIdentifier("deliver_dialog_cancel_button", "string", packageName)), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							cancelDeliverDialog(tranxInfo, pResult, deliverErrorLog);
						}
					}
				);
				
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						builder.create().show();
					}
				});
			}
			return null;
		}
		
		/**
		 * Called from a button click on the UI thread. Its OK button queues the delivery log,
		 * removes the stored copy now that it is in the queue, and reports DELIVER_ITEM_ERROR to
		 * the listener.
		 */
		private void cancelDeliverDialog(final TransactionInfo tranxInfo, 
				final PaymentResult pResult, final String deliverErrorLog) {
			String packageName = activity.getPackageName();
			Resources resource = activity.getResources();
			String title = activity.getString(resource.getIdentifier("deliver_dialog_title", "string", packageName));
			String message = activity.getString(resource.getIdentifier("error_message_item_deliver_cancel", "string", packageName));
			AlertDialog.Builder builder = createDialog(title, message);
			
			String cancelButton = activity.getString(resource.getIdentifier("deliver_dialog_ok_button", "string", packageName));
			builder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					sendErrorLog(deliverErrorLog);
					kuronekoDB.deleteLog(Integer.MAX_VALUE);
					tranxInfo.getListener().onPurchase(tranxInfo.getSeqNo(), pResult);
				}
			});
	
			builder.create().show();
		}
	
	}
	
	/**
	 * Params are the TransactionInfo, the signed data and the signature. Delivers the purchase to
	 * the server; success strips the payload and reports RESULT_OK with the matching order's
	 * game-server description, while failure stores the log and offers retry or cancel like the
	 * DEVELOP task.
	 */
	private class DeliverItemTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			final TransactionInfo tranxInfo = (TransactionInfo)params[0];
			final String signedData = (String)params[1];
			final String signature = (String)params[2];
			
			final PaymentResult pResult = new PaymentResult(PaymentResult.Level.DELIVER_ITEM_ERROR);
			pResult.setErrorMessage(new KuronekoErrorMessage());
			ServerManager.ServerResult serverResult = null;
			try {
				serverResult = serverManager.deliverItems(tranxInfo.getSeqNo(), signedData, signature);
				
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				pResult.getErrorMessage().setException(e);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				pResult.getErrorMessage().setException(e);
			} catch (Exception e) {
				e.printStackTrace();
				pResult.getErrorMessage().setException(e);
			}
			
			if (serverResult != null && serverResult.success) {
				final List<ServerManager.DeliverOrder> deliveredOrders = serverResult.successOrders;
				final BillingSecurity.VerifiedPurchase vp = tranxInfo.getPurchasedVP();
				
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String developerPayload = vp.developerPayload;
						// The composed payload is split: its seqNo is compared with the
						// transaction and its caller part replaces it in vp.
						String seqNo = BillingServiceUtils.getSeqNoFromDevPayload(developerPayload);
						String userData = BillingServiceUtils.getPayload(developerPayload);
						
						vp.developerPayload = userData;
						// A seqNo mismatch is only logged; the result is still reported as
						// success.
						if (!tranxInfo.getSeqNo().equals(seqNo)) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
							KPayLog.d(TAG, "Notice: orderId:" + vp.orderId + " was not confirmed at " + 
												sdf.format(new Date(vp.purchaseTime)));
						}
						
						// With no listener the delivery completes silently.
						if (tranxInfo.getListener() != null) {
							PaymentResult result = new PaymentResult(PaymentResult.Level.RESULT_OK);
							
							// The game-server description is taken from the delivered order whose
							// order ID equals the purchase's.
							for(ServerManager.DeliverOrder deliverOrder : deliveredOrders) {
								if (vp.orderId.equals(deliverOrder.orderId)) {
									result.setGameServerResponseContent(deliverOrder.gameServerDescription);
									vp.developerPayload = BillingServiceUtils.getPayload(vp.developerPayload);
									break;
								}
							}
							
							KPayLog.d(TAG, "Notice: developerPayload:" + vp.developerPayload);
							result.setVerifiedPurchase(vp);
							tranxInfo.getListener().onPurchase(tranxInfo.getSeqNo(), result);
						}
					}
				});
			} else {
				pResult.getErrorMessage().setErrorMessage(getLocalizeString("error_message_item_deliver"));
				final String deliverErrorLog = getErrorLog(tranxInfo.getSeqNo(), tranxInfo.getProduct(), pResult);
				// Same single stored row at Integer.MAX_VALUE as in the DEVELOP task.
				kuronekoDB.deleteLog(Integer.MAX_VALUE);
				kuronekoDB.insertErrorLog(Integer.MAX_VALUE, deliverErrorLog);
				
				// Show the alert dialog
				String packageName = activity.getPackageName();
				Resources resource = activity.getResources();
				String title = activity.getString(resource.getIdentifier("deliver_dialog_title", "string", packageName));
				String message = activity.getString(resource.getIdentifier("deliver_dialog_message", "string", packageName));
				final AlertDialog.Builder builder = createDialog(title, message);
				
				// Retry delivery items
				String retryButton = activity.getString(resource.getIdentifier("deliver_dialog_retry_button", "string", packageName));
				builder.setPositiveButton(retryButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Retry sends the same signed data and signature under the same seqNo.
						new DeliverItemTask().execute(tranxInfo, signedData, signature);
					}
				});
				
				// Log the transaction although failed to deliver the items
				String cancelButton = activity.getString(resource.getIdentifier("deliver_dialog_cancel_button", "string", packageName));
				// Both lists are null when the server call threw, so the cancel path only logs and
				// reports the result.
				final List<ServerManager.DeliverOrder> deliveredOrders = serverResult != null ? serverResult.successOrders : null;
				final List<ServerManager.DeliverOrder> undeliveredOrders = serverResult != null ? serverResult.failureOrders : null;
				builder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							cancelDeliverDialog(tranxInfo, pResult, deliverErrorLog, deliveredOrders, undeliveredOrders);
						}
					}
				);
				
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						builder.create().show();
					}
				});
			}
			return null;
		}

		/**
		 * On OK, queues the delivery log, removes its stored copy, logs whether this order appears
		 * among the delivered or undelivered orders, and reports DELIVER_ITEM_ERROR; only an
		 * undelivered match attaches the purchase with its payload stripped.
		 */
		private void cancelDeliverDialog(final TransactionInfo tranxInfo, 
										 final PaymentResult pResult, 
										 final String deliverErrorLog,
										 final List<ServerManager.DeliverOrder> deliveredOrders,
										 final List<ServerManager.DeliverOrder> undeliveredOrders) {
			String packageName = activity.getPackageName();
			Resources resource = activity.getResources();
			String title = activity.getString(resource.getIdentifier("deliver_dialog_title", "string", packageName));
			String message = activity.getString(resource.getIdentifier("error_message_item_deliver_cancel", "string", packageName));
			AlertDialog.Builder builder = createDialog(title, message);
			
			String cancelButton = activity.getString(resource.getIdentifier("deliver_dialog_ok_button", "string", packageName));
			builder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					sendErrorLog(deliverErrorLog);
					kuronekoDB.deleteLog(Integer.MAX_VALUE);
					
					BillingSecurity.VerifiedPurchase vp = tranxInfo.getPurchasedVP();
					// vp still holds the composed payload here, because only the success path
					// strips it.
					String seqNo = BillingServiceUtils.getSeqNoFromDevPayload(vp.developerPayload);
					if (deliveredOrders != null) {
						for(ServerManager.DeliverOrder order : deliveredOrders) {
							if (vp.orderId.equals(order.orderId) && tranxInfo.getSeqNo().equals(seqNo)) {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
								KPayLog.d(TAG, "Notice: orderId:" + vp.orderId + " is delivered successfully at " 
										+ sdf.format(new Date(vp.purchaseTime)));
							}
						}
					}
					
					if (undeliveredOrders != null) {
						for(ServerManager.DeliverOrder order : undeliveredOrders) {
							if (vp.orderId.equals(order.orderId) && tranxInfo.getSeqNo().equals(seqNo)) {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
								KPayLog.d(TAG, "Notice: orderId:" + vp.orderId + " is delivered unsuccessfully at " 
												+ sdf.format(new Date(vp.purchaseTime)));
								
								vp.developerPayload = BillingServiceUtils.getPayload(vp.developerPayload);
								KPayLog.d(TAG, "Notice: developerPayload:" + vp.developerPayload);
								pResult.setVerifiedPurchase(vp);
							}
						}
					}
					
					tranxInfo.getListener().onPurchase(tranxInfo.getSeqNo(), pResult);
				}
			});

			builder.create().show();
		}
		
	}
	
	/**
	 * Params are product ID, token and seqNo, then an optional Runnable for success at index 3 and
	 * for failure at index 4. A failed consume with a non-empty seqNo is stored for retry at the
	 * next construction; the chosen Runnable runs on the UI thread.
	 */
	private class ConsumeItemTask extends AsyncTask<Object, Void, Runnable> {
		@Override
		protected Runnable doInBackground(Object... params) {
			Runnable result = null;
			String productId = (String)params[0];
			String purchaseToken = (String)params[1];
			String seqNo = (String)params[2];
			
			boolean consumeResult = getIabHelper().consume(productId, purchaseToken);
			if (!consumeResult) {
				
				// An empty seqNo, as QueryPurchasedItemsTask passes, means a failure is not
				// stored.
				if (!TextUtils.isEmpty(seqNo)) {
					long id = kuronekoDB.insertConsumeLog(seqNo, productId, purchaseToken);
					// The insert returns the new row ID; a value of 0 or below is logged as not
					// inserted.
					if (id > 0) {
						KPayLog.d(TAG, "SeqNo = " + seqNo + " and purchaseToken = " + purchaseToken + " is inserted.");
					} else {
						KPayLog.d(TAG, "SeqNo = " + seqNo + " and purchaseToken = " + purchaseToken + " is not inserted.");
					}
				}
				
				// The length checks let three-parameter calls pass no callbacks: a failed consume
				// with 3 params returns null and nothing runs.
				if (params.length >= 5)
					result = (Runnable)params[4];
				
			} else {
				if (params.length >= 4)
					result = (Runnable)params[3];
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Runnable result) {
			if (result != null) {
				result.run();
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Announces the release to this app's own package, disposes the helper, stops the log worker,
	 * writes still-queued logs to the database, closes it and clears the static references so the
	 * next getInstance builds a fresh instance.
	 */
	public void releaseResource() {
		KPayLog.d(TAG, "releaseResource");

		if (activity != null) {
			Intent endIntent = new Intent("com.ixrorio.kuronekopayment.release.resource");
			final String packageName = activity.getApplicationContext().getPackageName();
			// setPackage limits the broadcast to this app's receivers.
			endIntent.setPackage(packageName);
			
			byte[] packageBytes = packageName.getBytes();
			// The extra carries the Base64 of the package name's bytes in the platform default
			// charset.
			String packageEncoded = Base64.encode(packageBytes);
			endIntent.putExtra("com.ixrorio.kuronekopayment.key.release.resource", packageEncoded);
			activity.sendBroadcast(endIntent);
		}

		kuronekoHelper.dispose();
		workerRunning = false;
		logExecutor.shutdownNow();
		if (errorLogList.size() > 0) {
			// New row IDs continue after the current row count: with 2 rows stored and 3 logs
			// queued, the IDs are 3, 4 and 5.
			int id = getErrorLogCount();
			 
			for (String errorLog : errorLogList) {
				++id;
				long rowId = kuronekoDB.insertErrorLog(id, errorLog);
				KPayLog.d(TAG, "insertErrorLog::" + rowId);
			}
		}
		kuronekoDB.close();
		
		// serverManager is static and is kept, so the chosen domain survives into the next
		// instance.
		_instance = null;
		kuronekoHelper = null;
		System.gc();
	}
	
	/**
	 * Specifies which server to connect
	 * @see ServerManager.Domain
	 * @param domain Domain enum value
	 */
	public void setServerDomain(ServerManager.Domain domain) {
		serverManager.setDomain(domain);
	}
	
	/**
	 * Specifies which payment mode to use, whose values are RELEASE, QA and DEVELOP
	 * @see PaymentMode
	 * @param paymentMode KuronekoPayment Mode
	 */
	public void setPaymentMode(PaymentMode paymentMode) {
		// Read by RequestPurchaseTask, so it takes effect for requests that start after this call.
		payMode = paymentMode;
		KPayLog.d(TAG, payMode + " mode is set.");
	}
	
	/**
	 * Sends an e-mail to Ixrorio CS department, composing from one's mail application
	 * @param gameId Game ID
	 * @param memberId The member ID
	 * @param transactionId The unique transaction number, which is generated from KuronekoPayment
	 */
	public void sendSupportMailToIxrorioCS(String gameId, String memberId, String transactionId) {
		String packageName = activity.getPackageName();
		Resources resource = activity.getResources();
		String supportEmail = "cs-support@mail.example";
		String subject = activity.getString(resource.getIdentifier("deliver_mail_subject", "string", packageName));
		String text = activity.getString(resource.getIdentifier("deliver_mail_text", "string", packageName));
		
		StringBuilder sb = new StringBuilder();
		sb.append(text)
		  .append("\n\nGameID:").append(gameId)
		  .append("\nMemberID:").append(memberId)
		  .append("\nTransactionID:").append(transactionId)
		  .append("\nDate:").append(getFormatDatetime());
		
		String title = activity.getString(resource.getIdentifier("deliver_mail_intent_title", "string", packageName));
		
		sendMail(supportEmail, subject, sb.toString(), title);
	}
	
	/**
	 * Sends an e-mail to other CS department, composing from one's mail application
	 * @param gameId Game ID
	 * @param memberId The member ID
	 * @param transactionId The unique transaction number, which is generated from KuronekoPayment
	 * @param supportEmail The email address of other CS department
	 * @param subject E-Mail's subject
	 * @param text E-Mail's text
	 */
	public void sendSupportMailToOtherCS(String gameId, String memberId, String transactionId,
										 String supportEmail, String subject, String text) {
		
		
		// Same body layout as the fixed-address support mail, but the caller supplies the address,
		// subject and text.
		StringBuilder sb = new StringBuilder();
		sb.append(text)
		  .append("\n\nGameID:").append(gameId)
		  .append("\nMemberID:").append(memberId)
		  .append("\nTransactionID:").append(transactionId)
		  .append("\nDate:").append(getFormatDatetime());
	
		String packageName = activity.getPackageName();
		Resources resource = activity.getResources();
		String title = activity.getString(resource.getIdentifier("deliver_mail_intent_title", "string", packageName));
		
		sendMail(supportEmail, subject, sb.toString(), title);
	}
	
	/**
	 * Opens a chooser so the user picks the mail app and sends the message from there.
	 */
	private void sendMail(String supportEmail, String subject, String message, String intentTitle) {
		
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("message/rfc822");
		intent.setData(Uri.parse("mailto:" + supportEmail)); 
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, message);
	
		activity.startActivity(Intent.createChooser(intent, intentTitle));
		
	}
	
	
	/**
	 * Looks up a string resource by name in the app's package; an unknown name gives identifier 0
	 * and getString then throws Resources.NotFoundException.
	 */
	private String getLocalizeString(String msgName) {
		String packageName = activity.getPackageName();
		Resources resource = activity.getResources();
		return activity.getString(resource.getIdentifier(msgName, "string", packageName));
	}
	
	/**
	 * Not cancelable, so back or an outside touch cannot dismiss it; callers add the buttons.
	 */
	private AlertDialog.Builder createDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setMessage(message);
		return builder;
	}

}
