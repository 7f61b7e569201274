/*
 * Checks NativeManager's static helpers that the start path uses. These read values from
 * key=value& responses, send GET or POST requests with a number of tries, and write, read and
 * download files under the directory set by SetFilesDir. Requests go to StandInServer routes or to
 * a local socket that answers without a valid HTTP reply.
 */
package jp.co.drabenix.vegefru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The rules the starts rest on: the server's answers, the HTTP requests, the save files. */
@RunWith(RobolectricTestRunner.class)
public class NativeManagerTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void responseValuesByKey() {
		assertEquals("1", NativeManager.GetResponse("res=1&guest_id=ab12", "res"));
		assertEquals("ab12", NativeManager.GetResponse("res=1&guest_id=ab12", "guest_id"));
		// A key with an empty value gives the empty string.
		assertEquals("", NativeManager.GetResponse("res=1&name=", "name"));
		// A missing key gives the empty string, and so does a key such as "(", without an
		// exception.
		assertEquals("", NativeManager.GetResponse("res=1", "uid"));
		// The key is found inside uid, so id gets uid's value 2, not 3.
		assertEquals("2", NativeManager.GetResponse("uid=2&id=3", "id"));	// the key is not anchored
		assertEquals("", NativeManager.GetResponse("res=1", "("));
	}

	@Test
	public void httpGetOrPostAndNullOnFailure() {
		StandInServer.handle("/echo", request -> StandInServer.Reply.text(request.method + " " + request.body));
		String url = StandInServer.baseUrl() + "/echo";
		// An empty body is sent as GET and a non-empty one as POST; the third argument is the
		// number of tries.
		assertEquals("GET ", new String(NativeManager.HttpRequest(url, "", 1), StandardCharsets.UTF_8));
		assertEquals("POST a=1&b=2", NativeManager.HttpRequestFromMain(url, "a=1&b=2", 1));
		// A null body, or a route with no handler, gives null even with three tries.
		assertNull(NativeManager.HttpRequest(url, null, 3));
		assertNull(NativeManager.HttpRequestFromMain(StandInServer.baseUrl() + "/none", "", 3));
	}

	@Test
	public void httpRetriesOnlyWithoutAValidReply() throws Exception {
		// Port 0 picks a free port, and the socket listens only on loopback.
		ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		AtomicInteger count = new AtomicInteger();
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					count.incrementAndGet();
					socket.getInputStream().read(new byte[4096]);
					// Each connection gets a line that is not an HTTP status line and is then
					// closed.
					socket.getOutputStream().write("nonsense\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					socket.close();
				}
			} catch (Exception e) {
				// closed
			}
		});
		thread.start();
		String url = "http://127.0.0.1:" + server.getLocalPort() + "/";
		assertNull(NativeManager.HttpRequest(url, "", 3));
		// Three tries are made, one connection each, and then null is returned.
		assertEquals(3, count.get());
		server.close();
	}

	@Test
	public void filesUnderTheFilesDir() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getDir("test", 0);
		NativeManager.SetFilesDir(dir.getPath());
		byte[] data = "guest".getBytes(StandardCharsets.UTF_8);
		// Missing parent folders are created, and 1 means the file was written.
		assertEquals(1, NativeManager.WriteFile("a/b/c.sav", data));
		assertArrayEquals(data, NativeManager.ReadFile("a/b/c.sav"));
		assertNull(NativeManager.ReadFile("none.sav"));
		// The result is 0 when part of the path is an existing file.
		assertEquals(0, NativeManager.WriteFile("a/b/c.sav/d", data));

		String policy = NativeManager.GetPolicyUrl();
		// DownloadFile returns 0 on success and saves the same bytes a request returns; it returns
		// -2 for an unknown route and -3 when the target cannot be written.
		assertEquals(0, NativeManager.DownloadFile(policy, "p/policy.html"));
		assertArrayEquals(NativeManager.HttpRequest(policy, "", 1),
				Files.readAllBytes(new File(dir, "p/policy.html").toPath()));
		assertEquals(-2, NativeManager.DownloadFile(StandInServer.baseUrl() + "/none", "p/none.html"));
		assertEquals(-3, NativeManager.DownloadFile(policy, "a/b/c.sav/e"));
	}
}
