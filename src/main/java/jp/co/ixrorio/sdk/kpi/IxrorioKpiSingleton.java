/*
 * Records KPI events (run, welcome, single play) through one process-wide instance. New events
 * collect in held, and while pending is true they stay there. Otherwise each add, or the switch
 * back from pending, hands the whole queue to a SendTask. When a task finishes on the main thread,
 * onSent marks which kinds have gone out and, after logStart, shows them in a debug dialog.
 * createInstance must run first, and init supplies the server URL and game id that later sends
 * use.
 */
package jp.co.ixrorio.sdk.kpi;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpPost;
import org.w3c.dom.Document;

import jp.co.ixrorio.hssdk.Constants;
import jp.co.ixrorio.hssdk.SdkResource;
import jp.co.ixrorio.hssdk.util.DebugKpiAlertDialog;
import jp.co.ixrorio.sdk.secure.DataKpiLog;
import jp.co.ixrorio.sdk.secure.DataKpiLogs;
import jp.co.ixrorio.sdk.secure.Secure;
import jp.co.ixrorio.sdk.util.ByteBufferInputStream;
import jp.co.ixrorio.sdk.util.Http;
import jp.co.ixrorio.sdk.util.Tools;
import jp.co.ixrorio.sdk.util.XmlUtil;

/**
 * KPI送信
 * Each event is a DataKpiLog posted to the KPI server off the main thread (AsyncTask). Events that
 * can't be sent are kept, encrypted with Secure, and sent again, before the new ones, with the
 * next send.
 */
public class IxrorioKpiSingleton {

	private static final String TAG = "KPI";
	private static final String TAG_KPI = "KPI > ";

	/** 未送信KPIの保存ファイル */
	private static final String STORE_FILE = "ixrorio_kpi.dat";

	/**
	 * Set by the first createInstance and never cleared. The static send methods do nothing while
	 * it is null.
	 */
	private static IxrorioKpiSingleton instance;

	private Context context;
	private String gameId;
	private String url;

	/** trueの間、KPIは送らずに保留する */
	private boolean pending;
	/**
	 * Events not yet given to a SendTask. It is only touched under this instance's lock, through
	 * add and setPendingStatisticsData.
	 */
	private final ArrayList<DataKpiLog> held = new ArrayList<DataKpiLog>();

	/** テストサーバのみ: 送信済みか否かの表示 */
	private DebugKpiAlertDialog debugDialog;
	private boolean sentRun;
	private boolean sentWelcome;
	private boolean sentSinglePlay;

	/**
	 * One instance for the process. A later call takes the new context and ends the debug display
	 * of the previous one.
	 */
	public static void createInstance(Context context) {
		// Http is set up only when the first instance is created; later calls keep it and its user
		// agent.
		if (instance == null) {
			instance = new IxrorioKpiSingleton();
			Http.createInstance();
			Http.resetUserAgent(context);
		}
		instance.context = context;
		// Clearing the dialog stops the debug display until logStart is called again with the new
		// context.
		instance.debugDialog = null;
	}

	/**
	 * Returns null until createInstance has run.
	 */
	public static IxrorioKpiSingleton getInstance() {
		return instance;
	}

	public void init(String gameId, String url) {
		this.gameId = gameId;
		this.url = url;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	/**
	 * テストサーバ用: 以降の送信のたびに送信状況のダイアログを表示する
	 */
	public void logStart() {
		sentRun = false;
		sentWelcome = false;
		sentSinglePlay = false;
		debugDialog = new DebugKpiAlertDialog(context);
	}

	public synchronized void setPendingStatisticsData(boolean pending) {
		this.pending = pending;
		// Switching back with an empty queue starts no task, so events left in the file also wait
		// until the next event is added.
		if (!pending && !held.isEmpty()) {
			flush();
		}
	}

	public static void sendRun(String userId) {
		send(InterfaceKpi.TYPE_RUN, userId);
	}

	public static void sendWelcome(String userId) {
		send(InterfaceKpi.TYPE_WELCOME, userId);
	}

	public static void sendSinglePlay(String userId) {
		send(InterfaceKpi.TYPE_SINGLE_PLAY, userId);
	}

	private static void send(String typed, String userId) {
		IxrorioKpiSingleton kpi = instance;
		// Events recorded before createInstance are dropped rather than queued.
		if (kpi == null) {
			return;
		}
		kpi.add(new DataKpiLog(kpi.context, typed, userId));
	}

	private synchronized void add(DataKpiLog log) {
		held.add(log);
		if (!pending) {
			flush();
		}
	}

	private void flush() {
		// flush is only called under the instance lock. The copy gives the task its own list while
		// held is cleared for new events.
		ArrayList<DataKpiLog> logs = new ArrayList<DataKpiLog>(held);
		held.clear();
		// The task takes the url and game id as they are now, so a later init or setGameId changes
		// only later sends.
		new SendTask(context.getApplicationContext(), url, gameId, logs).execute();
	}

	/**
	 * 送信後、送信済みの種別を記録し、テストサーバならダイアログを表示する
	 */
	private void onSent(ArrayList<String> typed) {
		// Flags are ORed in, so a batch without some kind keeps it marked. For example, a run
		// batch followed by a welcome batch leaves both run and welcome true.
		sentRun |= typed.contains(InterfaceKpi.TYPE_RUN);
		sentWelcome |= typed.contains(InterfaceKpi.TYPE_WELCOME);
		sentSinglePlay |= typed.contains(InterfaceKpi.TYPE_SINGLE_PLAY);
		if (debugDialog != null) {
			debugDialog.setRun(sentRun);
			debugDialog.setWelcome(sentWelcome);
			debugDialog.setSinglePlay(sentSinglePlay);
			debugDialog.show();
		}
	}

	/**
	 * 保存済みの未送信KPIと新しいKPIを送り、送れなかったものを保存し直す
	 */
	private class SendTask extends AsyncTask<Void, Void, ArrayList<String>> {

		private final Context appContext;
		private final String url;
		private final String gameId;
		private final ArrayList<DataKpiLog> logs;

		SendTask(Context appContext, String url, String gameId, ArrayList<DataKpiLog> logs) {
			this.appContext = appContext;
			this.url = url;
			this.gameId = gameId;
			this.logs = logs;
		}

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			ArrayList<String> sent = new ArrayList<String>();
			// The class lock makes tasks that overlap load, post and store the file one after
			// another, so none reads the file while another rewrites it.
			synchronized (IxrorioKpiSingleton.class) {
				byte[] id = PUDID.get(appContext);
				String deviceId = (id == null) ? "" : Tools.toHexString(id);

				ArrayList<DataKpiLog> unsent = load(appContext);
				unsent.addAll(logs);
				ArrayList<DataKpiLog> kept = new ArrayList<DataKpiLog>();
				for (DataKpiLog log : unsent) {
					if (post(url, gameId, deviceId, log)) {
						sent.add(log.getTyped());
					} else {
						// 後で送った場合はオフライン扱い
						log.setFlagOnline(false);
						kept.add(log);
					}
				}
				// The stored list is replaced by only the failed events. When all were sent, store
				// deletes the file.
				store(appContext, kept);
			}
			// One entry per accepted event, giving its kind; onPostExecute passes them to onSent
			// on the main thread.
			return sent;
		}

		@Override
		protected void onPostExecute(ArrayList<String> sent) {
			onSent(sent);
		}

	}

	/**
	 * @return サーバが受け付けた(result が 1)場合 true
	 */
	private static boolean post(String url, String gameId, String deviceId, DataKpiLog log) {
		try {
			HttpPost post = Http.addDefaultHeader(Http.post(url, "UTF-8",
					"gid", gameId,
					"type", log.getTyped(),
					"mid", log.isLogined() ? log.getMemberId() : "",
					"did", deviceId,
					"operator", log.getOperator(),
					"network", log.getActiveConnectionName(),
					"time", String.valueOf(log.getDateMilles()),
					"online", log.isFlagOnline() ? "1" : "0"));
			Http.Response response = Http.getInstance().execute(post);
			// A null content is a failure. The log shows the HTTP status line when a response came
			// back, and the cause otherwise.
			if (response.getContent() == null) {
				KPILog.d(TAG, TAG_KPI + log.getTyped() + " not sent: " + (response.hasResponse()
						? response.getHttpResponse().getStatusLine() : response.getCause()));
				return false;
			}
			Document xml = new XmlUtil().getDocument(new ByteBufferInputStream(response.getContent()));
			int result = XmlUtil.getInt(Constants.R_ERROR, xml, "response", "result", "#text");
			KPILog.d(TAG, TAG_KPI + log.getTyped() + " result = " + result);
			// Only a result equal to R_OK counts as accepted; any other value keeps the event for
			// a later send.
			return result == Constants.R_OK;
		} catch (Exception e) {
			// Any exception, including an unreadable XML body, keeps the event instead of ending
			// the task.
			Log.e(TAG, TAG_KPI + "can't send " + log.getTyped() + ": " + e);
			return false;
		}
	}

	private static byte[] storageKey() {
		return SdkResource.storageKey.getBytes();
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<DataKpiLog> load(Context context) {
		File file = context.getFileStreamPath(STORE_FILE);
		if (file.exists()) {
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
				Secure.EncryptedData data;
				try {
					data = (Secure.EncryptedData) in.readObject();
				} finally {
					in.close();
				}
				// The file holds one EncryptedData whose plaintext is a serialized DataKpiLogs
				// under the SDK storage key; store writes the same layout.
				byte[] plain = Secure.decrypt(storageKey(), data.iv, data.data);
				DataKpiLogs logs = (DataKpiLogs) new ObjectInputStream(new ByteArrayInputStream(plain)).readObject();
				if (logs.getLogs() != null) {
					return logs.getLogs();
				}
			} catch (Exception e) {
				// A file that can't be read or decrypted is treated as holding no events.
				Log.e(TAG, TAG_KPI + "can't read stored KPI: " + e);
			}
		}
		return new ArrayList<DataKpiLog>();
	}

	private static void store(Context context, ArrayList<DataKpiLog> logs) {
		File file = context.getFileStreamPath(STORE_FILE);
		if (logs.isEmpty()) {
			file.delete();
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(new DataKpiLogs(logs));
			// Closed before encrypting, so the serialized bytes are complete.
			out.close();
			Secure.EncryptedData data = Secure.encrypt(storageKey(), bytes.toByteArray());
			ObjectOutputStream fileOut = new ObjectOutputStream(new FileOutputStream(file));
			try {
				fileOut.writeObject(data);
			} finally {
				fileOut.close();
			}
		} catch (Exception e) {
			Log.e(TAG, TAG_KPI + "can't store KPI: " + e);
		}
	}

}
