/*
 * Keeps one shared Apache HttpClient setup as a lazily created singleton: a pooled connection
 * manager, a context holding a cookie store, and timeout parameters. Callers build requests with
 * get or post, optionally decorate them with addDefaultHeader, and pass them to execute. execute
 * returns a Response carrying the status and fully read body, or the exception that stopped it.
 * Bodies are decompressed when the server marks them gzip. getInstance yields null until
 * createInstance has run. The user agent is static and stays null until setUserAgent or
 * resetUserAgent runs.
 */
package jp.co.ixrorio.sdk.util;

import android.content.Context;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;

public class Http {

	/**
	 * Set once by createInstance; later calls to createInstance keep the existing instance.
	 */
	private static Http instance;

	private static String userAgent;

	public static void createInstance() {
		if (instance != null) {
			return;
		}

		// 15000 ms becomes both the connect timeout and the socket read timeout through
		// newClientParams.
		instance = new Http(15000);
	}

	public static Http getInstance() {
		if (instance == null) {
			return null;
		}

		return instance;
	}

	/**
	 * Shared by every execute call, so connections are pooled and reused across requests.
	 */
	public final ClientConnectionManager manager = newManager();

	/**
	 * Cookies received on one response are stored here and sent on later requests through execute.
	 */
	public final BasicHttpContext context = newContext();

	public final BasicHttpParams clientParams;

	private Http(int timeOut) {
		this.clientParams = newClientParams(timeOut);
	}

	public static String getUserAgent() {
		return userAgent;
	}

	public static void setUserAgent(String userAgent) {
		Http.userAgent = userAgent;
	}

	public static void resetUserAgent(Context context) {
		// A temporary WebView supplies the platform browser's user agent string and is destroyed
		// right after it is read.
		WebView webView = new WebView(context);
		Http.userAgent = webView.getSettings().getUserAgentString();
		webView.destroy();
	}

	public CookieStore getCookieStore() {
		// Returns the BasicCookieStore that newContext placed under COOKIE_STORE.
		return (CookieStore) context.getAttribute((ClientContext.COOKIE_STORE));
	}

	public Response execute(HttpUriRequest uriRequest) {
		try {
			// Each call builds a new client, but every client shares the same manager, params and
			// cookie context.
			DefaultHttpClient client = new DefaultHttpClient(this.manager, this.clientParams);
			HttpResponse httpResponse = client.execute(uriRequest, this.context);

			// For status 400 and above the body is not read and content is null; aborting gives the
			// connection back to the pool.
			if (400 <= httpResponse.getStatusLine().getStatusCode()) {
				uriRequest.abort();
				return new Response(httpResponse, null, null);
			}

			// 普通振い分け的な、Gzipか否か
			try {
				// Only a header value exactly equal to "gzip" triggers decompression. Any other
				// value, including "deflate", falls through to readAll and returns the bytes
				// unchanged.
				Header[] headers = httpResponse.getHeaders("Content-Encoding");
				for (Header header : headers) {
					if (header.getValue().equals("gzip")) {
						return new Response(httpResponse, readAllGzip(httpResponse.getEntity()), null);
					}
				}

				return new Response(httpResponse, readAll(httpResponse.getEntity()), null);
			} catch (Exception e) {
				// The body read failed after the headers arrived, so the response is kept
				// alongside the error.
				return new Response(httpResponse, null, e);
			}
		} catch (Exception e) {
			// No response was obtained at all, for example on a connect timeout, so hasResponse()
			// will be false.
			return new Response(null, null, e);
		}
	}

	public static HttpGet get(String url) {
		return new HttpGet(url);
	}

	public static HttpGet get(String url, String charset, String... params) {
		return new HttpGet(url + "?" + URLEncodedUtils.format(toNameValuePairList(params), charset));
	}

	public static HttpPost post(String url, String charset, String... params) throws UnsupportedEncodingException {
		HttpPost post = new HttpPost(url);
		// Sends the pairs as a form-encoded body in the given charset. An unknown charset throws
		// UnsupportedEncodingException.
		post.setEntity(new UrlEncodedFormEntity(toNameValuePairList(params), charset));
		return post;
	}

	public static <Request extends HttpUriRequest> Request addDefaultHeader(Request request) {
		// Takes only the host name from the URI, without the port.
		request.addHeader("Host", request.getURI().getHost());
		request.addHeader("Connection", "keep-alive");
		// Sends the static userAgent, so setUserAgent or resetUserAgent should run first.
		request.addHeader("User-Agent", userAgent);
		request.addHeader("Cache-Control", "max-age=0");
		request.addHeader("Accept", "application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
		request.addHeader("Accept-Encoding", "gzip,deflate,sdch");
		request.addHeader("Accept-Language", "ja,en-US;q=0.8,en;q=0.6");
		request.addHeader("Accept-Charset", "Shift_JIS,utf-8;q=0.7,*;q=0.3");
		return request;
	}

	public static <Request extends HttpUriRequest> Request addDefaultHeader(Request request, String referer) {
		return addReferer(addDefaultHeader(request), referer);
	}

	public static <Request extends HttpUriRequest> Request addReferer(Request request, String referer) {
		request.addHeader("Referer", referer);
		return request;
	}

	public static List<NameValuePair> toNameValuePairList(String... params) {
		// params alternates name and value, so ("a","1","b","2") yields a=1 and b=2, while an odd
		// count throws.
		if (params.length % 2 != 0) {
			throw new IllegalArgumentException("params.length % 2 != 0");
		}

		List<NameValuePair> parameters = new ArrayList<NameValuePair>(params.length / 2);
		for (int i = 0; i < params.length; i += 2) {
			String name = params[i];
			String value = params[i + 1];
			parameters.add(new BasicNameValuePair(name, value));
		}

		return parameters;
	}

	public static ClientConnectionManager newManager() {
		BasicHttpParams httpParams = new BasicHttpParams();

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		return new ThreadSafeClientConnManager(httpParams, schemeRegistry);
	}

	public static BasicHttpContext newContext() {
		BasicHttpContext httpContext = new BasicHttpContext();
		httpContext.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());

		return httpContext;
	}

	public static BasicHttpParams newClientParams(int timeOut) {
		BasicHttpParams httpParams = new BasicHttpParams();
		// Browser-compatible cookie handling applies to every client built from these params.
		httpParams.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
		HttpConnectionParams.setConnectionTimeout(httpParams, timeOut);
		HttpConnectionParams.setSoTimeout(httpParams, timeOut);
		return httpParams;
	}

	public static ByteBuffer readAll(HttpEntity entity) throws IOException {
		if (entity == null) {
			return null;
		}

		try {
			// getContentLength() is -1 when the length is unknown, and readAll then falls back to
			// its 4096-byte initial capacity.
			return readAll(new BufferedInputStream(entity.getContent()), (int) entity.getContentLength());
		} finally {
			// Runs in finally so the entity's stream is released even when reading throws.
			entity.consumeContent();
		}
	}

	public static ByteBuffer readAllGzip(HttpEntity entity) throws IOException {
		if (entity == null) {
			return null;
		}

		try {
			// Here the content length is the compressed size, so it serves only as a starting
			// capacity; the buffer grows as needed.
			return readAll(new GZIPInputStream(entity.getContent()), (int) entity.getContentLength());
		} finally {
			entity.consumeContent();
		}
	}

	public static ByteBuffer readAll(InputStream stream, int length) throws IOException {
		byte[] tempBuffer = new byte[4096];

		// Initial capacity is at least 4096. ByteArrayOutputStream grows beyond it, so length is
		// only a sizing hint.
		Buffer buffer = new Buffer(Math.max(4096, length));

		while (true) {
			int size = stream.read(tempBuffer, 0, tempBuffer.length);
			if (-1 == size) break;
			buffer.write(tempBuffer, 0, size);
		}

		return buffer.getBuffer();
	}

	private static class Buffer extends ByteArrayOutputStream {

		public Buffer(int length) {
			super(length);
		}

		public ByteBuffer getBuffer() {
			// Wraps the internal array without copying, with limit set to size() so unused
			// capacity is not visible.
			return ByteBuffer.wrap(buf, 0, size());
		}

	}

	/**
	 * As built by execute: status 400 or above gives a response with null content and cause; a
	 * read failure gives a response plus cause; no response gives only a cause.
	 */
	public static class Response {

		private final HttpResponse httpResponse;

		private final ByteBuffer content;

		private final Exception cause;

		public Response(HttpResponse httpResponse, ByteBuffer content, Exception cause) {
			this.httpResponse = httpResponse;
			this.content = content;
			this.cause = cause;
		}

		public boolean hasResponse() {
			return httpResponse != null;
		}

		public HttpResponse getHttpResponse() {
			return httpResponse;
		}

		public Header[] getHeaders(String name) {
			// Call only when hasResponse() is true, since httpResponse is null otherwise.
			return httpResponse.getHeaders(name);
		}

		public ByteBuffer getContent() {
			return content;
		}

		public Exception getCause() {
			return cause;
		}

	}

}
