package stubserver;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * Test helper beside the stand-in server: routes every http and https URL that the app opens
 * (HttpURLConnection, jsoup, Volley's HurlStack) to the stand-in server on 127.0.0.1. It installs
 * one URL stream handler factory per JVM; each connection asks the server for
 * http://127.0.0.1:port/<the original URL, encoded>, so host, path and query are kept. The port is
 * read from the system property "stubserver.port" when the connection is made, so the server
 * last started (one per Robolectric sandbox) answers.
 */
final class UrlRouting {

	private static final HttpClient client = HttpClient.newBuilder()
			.version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(5)).build();

	private UrlRouting() {
	}

	/** Installs the factory once per JVM (a system property marks it across class loaders). */
	static synchronized void install() {
		// jsoup would otherwise use java.net.http.HttpClient, which does not go through URL handlers.
		System.setProperty("jsoup.useHttpClient", "false");
		if (System.getProperty("stubserver.routing") != null)
			return;
		URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) || "https".equals(protocol)
				? new URLStreamHandler() {
					@Override
					protected URLConnection openConnection(URL u) {
						return new RoutedConnection(u);
					}

					@Override
					protected URLConnection openConnection(URL u, Proxy p) {
						return new RoutedConnection(u);
					}

					@Override
					protected int getDefaultPort() {
						return "https".equals(protocol) ? 443 : 80;
					}
				}
				: null);
		System.setProperty("stubserver.routing", "installed");
	}

	/**
	 * An HttpsURLConnection (so callers may cast https connections to it) that fetches its answer
	 * from the stand-in server when it connects. Error answers throw from getInputStream as the
	 * platform's connection does, and their body is the error stream.
	 */
	static final class RoutedConnection extends HttpsURLConnection {
		private int status = -1;
		private String message = "";
		private final List<String[]> headers = new ArrayList<>();
		private byte[] body = new byte[0];

		RoutedConnection(URL url) {
			super(url);
		}

		@Override
		public void connect() throws IOException {
			if (connected)
				return;
			String target = "http://127.0.0.1:" + System.getProperty("stubserver.port") + "/"
					+ URLEncoder.encode(url.toString(), "UTF-8");
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(target))
					.method(method, HttpRequest.BodyPublishers.noBody());
			if (getReadTimeout() > 0)
				request.timeout(Duration.ofMillis(getReadTimeout()));
			for (Map.Entry<String, List<String>> e : getRequestProperties().entrySet()) {
				for (String value : e.getValue()) {
					try {
						request.header(e.getKey(), value);
					} catch (IllegalArgumentException restricted) {
						// headers the client sets itself (Host, Connection, ...)
					}
				}
			}
			HttpResponse<byte[]> response;
			try {
				response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException(e);
			}
			status = response.statusCode();
			message = status < 400 ? "OK" : "Error";
			headers.add(new String[] { null, "HTTP/1.1 " + status + " " + message });
			response.headers().map().forEach((k, vs) -> vs.forEach(v -> headers.add(new String[] { k, v })));
			body = response.body();
			connected = true;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			connect();
			if (status == 404 || status == 410)
				throw new FileNotFoundException(url.toString());
			if (status >= 400)
				throw new IOException("Server returned HTTP response code: " + status + " for URL: " + url);
			return new ByteArrayInputStream(body);
		}

		@Override
		public InputStream getErrorStream() {
			return connected && status >= 400 ? new ByteArrayInputStream(body) : null;
		}

		@Override
		public int getResponseCode() throws IOException {
			connect();
			return status;
		}

		@Override
		public String getResponseMessage() throws IOException {
			connect();
			return message;
		}

		@Override
		public String getHeaderField(String name) {
			String found = null;
			for (String[] h : headers)
				if (h[0] != null && h[0].equalsIgnoreCase(name))
					found = h[1];
			return found;
		}

		@Override
		public String getHeaderFieldKey(int n) {
			return n < headers.size() ? headers.get(n)[0] : null;
		}

		@Override
		public String getHeaderField(int n) {
			return n < headers.size() ? headers.get(n)[1] : null;
		}

		@Override
		public Map<String, List<String>> getHeaderFields() {
			Map<String, List<String>> map = new TreeMap<>((a, b) -> a == null ? (b == null ? 0 : -1)
					: b == null ? 1 : a.compareToIgnoreCase(b));
			for (String[] h : headers)
				map.computeIfAbsent(h[0], k -> new ArrayList<>()).add(h[1]);
			return Collections.unmodifiableMap(map);
		}

		@Override
		public void disconnect() {
		}

		@Override
		public boolean usingProxy() {
			return false;
		}

		@Override
		public String getCipherSuite() {
			return "TLS_AES_128_GCM_SHA256";
		}

		@Override
		public Certificate[] getLocalCertificates() {
			return null;
		}

		@Override
		public Certificate[] getServerCertificates() {
			return new Certificate[0];
		}
	}
}
