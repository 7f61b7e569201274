/*
 * Checks the KPI events the SDK reports (run, welcome, single play) against what KpiServer
 * records. It covers holding events while sending is pending or the server is down, keeping unsent
 * events encrypted in ixrorio_kpi.dat, and the debug dialog on the alpha server. Each test
 * launches the title through Host, calls settle() so the background sends finish, and reads the
 * recorded events back through sent(). KpiServer.events builds up across steps, so tests clear it
 * after launch when only later events count.
 */
package jp.co.drabenix.vegefru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.ixrorio.hssdk.Constants.CURRENT_SERVER;
import jp.co.ixrorio.hssdk.SdkResource;
import jp.co.ixrorio.hssdk.api.IxrorioIndicator;
import jp.co.ixrorio.hssdk.hsinterface.IxrorioApi;
import jp.co.ixrorio.sdk.kpi.IxrorioKpiSingleton;
import jp.co.ixrorio.sdk.secure.DataKpiLogs;
import jp.co.ixrorio.sdk.secure.Secure;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.KpiServer;
import standin.PlatformServer;
import standin.StandInServer;

/** KPI reports, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class KpiTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void titleSendsRunOnResumeAndWelcomeAtAutoLogin() throws Exception {
		// A known member with a stored key lets the launch log in on its own, which is what
		// produces both the run and the welcome event.
		PlatformServer.addMember("m100", "やさい", "p100", "pending", true);
		RuntimeEnvironment.getApplication().getSharedPreferences("default", 0).edit()
				.putString("p", "p100").putString("key", "pending").putString("userId", "m100").commit();
		Host.launch();
		settle();
		assertEquals(Arrays.asList("run", "welcome"), sent("type"));
		assertEquals(Arrays.asList("m100", "m100"), sent("mid"));
		Map<String, String> run = KpiServer.events.get(0);
		assertEquals("YOUR_APP_ID", run.get("gid"));
		// The device id must be exactly 40 upper-case hex characters.
		assertTrue(run.get("did").matches("[0-9A-F]{40}"));
		assertEquals("1", run.get("online"));
	}

	@Test
	public void singlePlayAndIndicatorSendTheirs() throws Exception {
		TopActivity top = (TopActivity) Host.launch();
		settle();
		// Drops the events sent during launch so that only the ones below are compared.
		KpiServer.events.clear();
		top.getIxrorioInstance().startSinglePlay();
		IxrorioIndicator.resume(top);
		IxrorioIndicator.singlePlay(top);
		settle();
		// There is one event per call, in call order: startSinglePlay and
		// IxrorioIndicator.singlePlay each give singleplay, and resume gives run.
		assertEquals(Arrays.asList("singleplay", "run", "singleplay"), sent("type"));
	}

	@Test
	public void eventsKeptEncryptedWhileServerDownGoOutWithTheNextSend() throws Exception {
		TopActivity top = (TopActivity) Host.launch();
		settle();
		KpiServer.events.clear();
		KpiServer.up = false;
		top.getIxrorioInstance().startSinglePlay();
		settle();
		assertTrue(KpiServer.events.isEmpty());
		File file = top.getFileStreamPath("ixrorio_kpi.dat");
		// Reading the bytes as ISO-8859-1 maps each byte to one character, so the event name could
		// only be found if it were stored unencrypted.
		assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("singleplay"));
		assertEquals("singleplay", stored(file).getLogs().get(0).getTyped());
		IxrorioIndicator.resume(top);	// the server fails a second time in a row
		settle();
		assertTrue(KpiServer.events.isEmpty());

		KpiServer.up = true;
		top.getIxrorioInstance().startSinglePlay();
		settle();
		// The two events held in the file go out first, ahead of the new one.
		assertEquals(Arrays.asList("singleplay", "run", "singleplay"), sent("type"));
		// online is 0 for the events recorded while the server was down and 1 for the one sent
		// live.
		assertEquals(Arrays.asList("0", "0", "1"), sent("online"));
		// The file is deleted once its events have been delivered.
		assertFalse(file.exists());
	}

	@Test
	public void testServerShowsDebugDialogWithSentAndUnsent() throws Exception {
		TopActivity top = (TopActivity) Host.launch();
		settle();
		// An instance created for the alpha server shows a debug dialog that marks each event as
		// sent or unsent.
		IxrorioApi api = top.createIxrorioInstance(top, "YOUR_APP_ID", "YOUR_APP_SECRET", CURRENT_SERVER.ALPHA);
		IxrorioIndicator.resume(top);
		settle();
		KpiServer.up = false;
		api.startSinglePlay();
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// run was delivered before the server went down, and welcome and single play were not.
		assertEquals("sent", text(dialog, R.id.dkpid_run_time));
		assertEquals("unsent", text(dialog, R.id.dkpid_welcome_time));
		assertEquals("unsent", text(dialog, R.id.dkpid_single_time));
	}

	// rules

	@Test
	public void eventsAreHeldWhilePending() throws Exception {
		Host.launch();
		settle();
		KpiServer.events.clear();
		// While the pending flag is set, events are only queued; clearing it sends them in the
		// order they were queued.
		IxrorioKpiSingleton.getInstance().setPendingStatisticsData(true);
		IxrorioKpiSingleton.sendRun("m1");
		IxrorioKpiSingleton.sendWelcome("m1");
		settle();
		assertTrue(KpiServer.events.isEmpty());
		IxrorioKpiSingleton.getInstance().setPendingStatisticsData(false);
		settle();
		assertEquals(Arrays.asList("run", "welcome"), sent("type"));
	}

	@Test
	public void onlyAReplyWithResultOneCountsAsSent() throws Exception {
		Host.launch();
		settle();
		// run: result 1; welcome: another result; single play: not XML
		StandInServer.handle("/kpi/activity.nhn", request -> new StandInServer.Reply(200, "application/xml",
				request.param("type").equals("run") ? "<response><result>1</result></response>"
						: request.param("type").equals("welcome") ? "<response><result>4</result></response>" : "ok"));
		IxrorioKpiSingleton kpi = IxrorioKpiSingleton.getInstance();
		kpi.setPendingStatisticsData(true);
		IxrorioKpiSingleton.sendRun("m1");
		IxrorioKpiSingleton.sendWelcome("m1");
		IxrorioKpiSingleton.sendSinglePlay("m1");
		kpi.setPendingStatisticsData(false);
		settle();

		// Once KpiServer answers again, the next send also delivers welcome and singleplay, which
		// were not counted as sent, ahead of the new run. The first run got result 1 and is not
		// repeated.
		KpiServer.install();
		IxrorioKpiSingleton.sendRun("m2");
		settle();
		assertEquals(Arrays.asList("welcome", "singleplay", "run"), sent("type"));
		assertEquals(Arrays.asList("m1", "m1", "m2"), sent("mid"));
	}

	/** Waits for the SDK's background sends (AsyncTask's serial executor) and runs what they post. */
	private static void settle() throws InterruptedException {
		// Two rounds are needed because a finished send may post work to the main looper that
		// queues another send. In each round the looper is idled first. The latch task then runs
		// only after every task queued on the serial executor before it, so awaiting it waits out
		// those sends. A wait over 30 seconds fails the test.
		for (int i = 0; i < 2; i++) {
			Host.idle();
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			assertTrue(done.await(30, TimeUnit.SECONDS));
		}
		Host.idle();
	}

	/**
	 * Collects one field of every recorded event in arrival order while holding the list's lock;
	 * an event without the field adds null.
	 */
	private static List<String> sent(String name) {
		List<String> values = new ArrayList<String>();
		synchronized (KpiServer.events) {
			for (Map<String, String> event : KpiServer.events) {
				values.add(event.get(name));
			}
		}
		return values;
	}

	private static DataKpiLogs stored(File file) throws Exception {
		// The file holds one serialized Secure.EncryptedData. Its data is decrypted with the SDK
		// storage key and its iv, and the plain bytes are read back as a serialized DataKpiLogs.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			Secure.EncryptedData data = (Secure.EncryptedData) in.readObject();
			byte[] plain = Secure.decrypt(SdkResource.storageKey.getBytes(), data.iv, data.data);
			return (DataKpiLogs) new ObjectInputStream(new ByteArrayInputStream(plain)).readObject();
		}
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
