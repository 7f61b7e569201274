/*
 * Stand-in: the one loopback HTTP server that plays the game server, the platform, the KPI server
 * and the payment server for a run here. Each of those registers its paths with handle().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StandInServer {

	/** One request: its method, path, raw body and the query and form parameters together. */
	public static final class Request {
		public final String method;
		public final String path;
		public final String body;
		public final Map<String, String> params = new LinkedHashMap<String, String>();

		Request(String method, String path, String query, String body) {
			this.method = method;
			this.path = path;
			this.body = body;
			parse(query, params);
			parse(body, params);
		}

		public String param(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}
	}

	/** A reply: status, content type and body. */
	public static final class Reply {
		public final int status;
		public final String contentType;
		public final byte[] body;

		public Reply(int status, String contentType, String body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body.getBytes(StandardCharsets.UTF_8);
		}

		public static Reply text(String body) {
			return new Reply(200, "text/plain; charset=UTF-8", body);
		}
	}

	public interface Handler {
		Reply handle(Request request) throws IOException;
	}

	private static HttpServer server;

	private StandInServer() {
	}

	/** Starts the server on a free loopback port once; returns its base URL. */
	public static synchronized String start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			// a pool, so that a handler may call another path of this server (the gadget proxy)
			server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
			server.start();
		}
		return baseUrl();
	}

	public static synchronized String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Serves every request whose path starts with the given path. */
	public static synchronized void handle(String path, final Handler handler) {
		try {
			server.removeContext(path);
		} catch (IllegalArgumentException e) {
			// not registered yet
		}
		server.createContext(path, exchange -> serve(exchange, handler));
	}

	private static void serve(HttpExchange exchange, Handler handler) throws IOException {
		Reply reply;
		try {
			Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
					exchange.getRequestURI().getRawQuery(), read(exchange.getRequestBody()));
			reply = handler.handle(request);
		} catch (RuntimeException e) {
			reply = new Reply(500, "text/plain", String.valueOf(e));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	private static String read(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void parse(String text, Map<String, String> into) {
		if (text == null || text.isEmpty() || text.startsWith("{") || text.startsWith("<")) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}
}
