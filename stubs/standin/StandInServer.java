/* Stand-in for the push server and the analytics server, which these machines cannot reach: one
 * small HTTP server on localhost that answers from what it is sent and prints what it receives.
 * Push requests (PUT, JSON with the X_KEY header) get {"metadata":{"error":..},"payload":{action:..}};
 * analytics requests (POST, form fields) get 200. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

	/** One request as the server received it: json for a push request, form for an analytics one. */
	public static class Received {
		public final String method;
		public final String path;
		public final String xKey;
		public final JSONObject json;
		public final Map<String, String> form;

		Received(String method, String path, String xKey, JSONObject json, Map<String, String> form) {
			this.method = method;
			this.path = path;
			this.xKey = xKey;
			this.json = json;
			this.form = form;
		}

		@Override
		public String toString() {
			return method + " " + path + (xKey == null ? "" : " X_KEY=" + xKey) + " " + (json != null ? json : form);
		}
	}

	private final HttpServer server;
	private final Path regionsFile;
	private final AtomicLong nextAppId = new AtomicLong(1);
	private final BlockingQueue<Received> received = new LinkedBlockingQueue<>();

	/** Starts on a free port of localhost; get_regions answers with the regions file's JSON. */
	public StandInServer(Path regionsFile) throws IOException {
		this.regionsFile = regionsFile;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** host:port, the form of the API url the push server hands out. */
	public String getAddress() {
		return "localhost:" + server.getAddress().getPort();
	}

	/** The next request received, waiting up to the timeout; null if none came. */
	public Received next(long timeoutMillis) throws InterruptedException {
		return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String reply;
		Received request;
		try {
			if ("PUT".equals(method)) {
				JSONObject json = new JSONObject(body);
				request = new Received(method, path, exchange.getRequestHeaders().getFirst("X_KEY"), json, null);
				reply = answer(json, request.xKey).toString();
			} else {
				request = new Received(method, path, null, null, parseForm(body));
				reply = "OK";
			}
		} catch (JSONException e) {
			request = new Received(method, path, null, null, null);
			status = 400;
			reply = "{\"metadata\":{\"error\":true}}";
		}
		System.out.println("[stand-in server] " + request);
		received.add(request);
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JSONObject answer(JSONObject request, String xKey) throws JSONException {
		JSONObject actions = request.optJSONObject("actions");
		boolean error = xKey == null || actions == null || actions.length() == 0;
		JSONObject payload = new JSONObject();
		Iterator<String> names = actions == null ? Collections.<String>emptyIterator() : actions.keys();
		while (names.hasNext()) {
			String name = names.next();
			switch (name) {
				case "register_device":
					payload.put(name, new JSONObject().put("application_id", nextAppId.getAndIncrement()).put("api_url", getAddress()));
					break;
				case "set_attributes":
				case "push_open":
				case "region_status":
					payload.put(name, new JSONObject().put("recorded", true));
					break;
				case "get_regions":
					if (regionsFile == null) {
						error = true;
					} else {
						try {
							payload.put(name, new JSONObject(new String(Files.readAllBytes(regionsFile), StandardCharsets.UTF_8)));
						} catch (IOException e) {
							error = true;
						}
					}
					break;
				default:
					error = true;
			}
		}
		return new JSONObject().put("metadata", new JSONObject().put("error", error)).put("payload", payload);
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return form;
	}
}
