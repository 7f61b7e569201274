/*
 * Stand-in for the KPI server (`/kpi/activity.nhn`): takes the SDK's run, welcome and single-play
 * events, records each one, and answers XML with its result (1 taken, 4 a request it can't take).
 * While down it answers 503. The SDK names its KPI host in IxrorioApiImpl; install() sends the
 * SDK's HTTP client (jp.co.ixrorio.sdk.util.Http) to this machine through its proxy setting.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;

import jp.co.ixrorio.sdk.util.Http;

public final class KpiServer {

	private static final List<String> TYPES = Arrays.asList("run", "welcome", "singleplay");

	/** The events taken, oldest first: each one's form parameters. */
	public static final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** While false the server is down and answers 503. */
	public static volatile boolean up = true;

	private KpiServer() {
	}

	public static void install() {
		events.clear();
		up = true;
		StandInServer.handle("/kpi/activity.nhn", KpiServer::activity);
		Http.createInstance();
		Http.getInstance().clientParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, HttpHost.create(StandInServer.baseUrl()));
	}

	private static StandInServer.Reply activity(StandInServer.Request request) {
		if (!up) {
			return new StandInServer.Reply(503, "text/plain; charset=UTF-8", "down");
		}
		int result = 4;
		if ("POST".equals(request.method) && TYPES.contains(request.param("type"))
				&& !request.param("gid").isEmpty() && !request.param("did").isEmpty()) {
			events.add(new LinkedHashMap<String, String>(request.params));
			result = 1;
		}
		return new StandInServer.Reply(200, "application/xml; charset=UTF-8",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><result>" + result + "</result></response>");
	}
}
