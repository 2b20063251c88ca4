/*
 * Each request runs serve on a pooled thread. Parameters come from a POST's JSON body or a GET's
 * query, and a Base64 DES "data" value is decrypted with RmobSdkInfo.key. The request is recorded,
 * and its answer looked up, under the same lock. A path set through answer or answerChunked wins
 * over defaultAnswer until reset. A chunked answer passes length 0 to sendResponseHeaders, and an
 * empty body passes -1 so that no body is sent.
 */
package adserver;

import com.meltavex.rmob.base.utils.RmobSdkInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONObject;

/**
 * Stand-in for the Rmob ad server behind http://adserver.example/prime/...: a small HTTP server on
 * 127.0.0.1, reached through the JVM's http.proxyHost and http.proxyPort, which start() points at
 * it. It answers each path with the fields that the SDK's parsers read, keeps every request with
 * its "data" parameter decrypted (DES with the SDK's key, then Base64), and lets a caller set what
 * a path answers.
 */
public class AdServer {

	public static final String LANDING_URL = "http://adserver.example/landing";
	public static final String APK_URL = "http://adserver.example/download/demo.apk";
	public static final String AD_HTML = "<html><body><img src=\"http://adserver.example/prime/report?id=ad1\"/>"
			+ "<a href=\"" + LANDING_URL + "\">Landing</a> <a href=\"" + APK_URL + "\">Download</a></body></html>";
	public static final byte[] APK_BYTES = new byte[40 * 1024];

	/** One request as the server received it. */
	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, String> params;
		/** The "data" parameter decrypted, or null where it is absent or plain. */
		public final String data;

		Request(String method, String path, Map<String, String> params, String data) {
			this.method = method;
			this.path = path;
			this.params = params;
			this.data = data;
		}
	}

	private static class Answer {
		final int status;
		final byte[] body;
		/** Sent in chunks, with no length given. */
		boolean chunked;

		Answer(int status, byte[] body) {
			this.status = status;
			this.body = body;
		}
	}

	private final HttpServer mServer;
	private final List<Request> mRequests = new ArrayList<Request>();
	private final Map<String, Answer> mAnswers = new HashMap<String, Answer>();

	private AdServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		mServer.setExecutor(Executors.newCachedThreadPool());
	}

	/** Starts a server and points the JVM's http proxy at it. */
	public static AdServer start() throws IOException {
		AdServer adServer = new AdServer();
		adServer.mServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(adServer.mServer.getAddress().getPort()));
		return adServer;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** From now on, path answers this status and body. */
	public synchronized void answer(String path, int status, byte[] body) {
		mAnswers.put(path, new Answer(status, body));
	}

	public void answer(String path, int status, String body) {
		answer(path, status, body.getBytes());
	}

	/** From now on, path answers 200 and this body in chunks, with no length given. */
	public synchronized void answerChunked(String path, byte[] body) {
		answer(path, 200, body);
		mAnswers.get(path).chunked = true;
	}

	/** Back to the default answers, with no request kept. */
	public synchronized void reset() {
		mAnswers.clear();
		mRequests.clear();
	}

	public synchronized List<Request> requests(String path) {
		List<Request> found = new ArrayList<Request>();
		for (Request request : mRequests) {
			if (request.path.equals(path)) {
				found.add(request);
			}
		}
		return found;
	}

	/** A JSON answer as the server sends it encrypted: DES with the SDK's key, then Base64. */
	public static String encrypt(String json) throws Exception {
		return Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, json.getBytes("UTF-8")));
	}

	private static byte[] des(int mode, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(
				new DESKeySpec(RmobSdkInfo.key.getBytes())));
		return cipher.doFinal(data);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = new HashMap<String, String>();
		try {
			if ("POST".equals(method)) {
				// the SDK posts its parameters as one JSON object
				JSONObject body = new JSONObject(new String(readAll(exchange.getRequestBody()), "UTF-8"));
				Iterator<String> keys = body.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					params.put(key, body.getString(key));
				}
			} else if (exchange.getRequestURI().getRawQuery() != null) {
				for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
					String[] nameValue = pair.split("=", 2);
					params.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
				}
			}
		} catch (Exception e) {
			params.put("unreadable", e.toString());
		}
		String data = null;
		try {
			if (params.containsKey("data")) {
				data = new String(des(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(params.get("data"))), "UTF-8");
			}
		} catch (Exception plain) {
			// a plain or unreadable "data" is kept only in params
		}
		Answer answer;
		synchronized (this) {
			mRequests.add(new Request(method, path, params, data));
			answer = mAnswers.get(path);
		}
		if (answer == null) {
			answer = defaultAnswer(method, path);
		}
		exchange.sendResponseHeaders(answer.status, answer.chunked ? 0 : answer.body.length == 0 ? -1 : answer.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer.body);
		out.close();
	}

	/**
	 * Answers are fixed. Every banner or full ad request gets the same ad "ad1" with AD_HTML, conf
	 * always gives result 1 and frequency 30, the APK is 40 KiB of zero bytes, and any other path
	 * gets 404 with an empty body.
	 */
	private static Answer defaultAnswer(String method, String path) throws IOException {
		String json;
		try {
			if (path.equals("/prime/conf")) {
				json = new JSONObject().put("result", 1).put("closeBtnOn", 0)
						.put("data", new JSONObject().put("frequency", 30)).toString();
			} else if (path.equals("/prime/getBanner") || path.equals("/prime/getFull")) {
				json = new JSONObject().put("result", 1).put("data", AD_HTML).put("id", "ad1")
						.put("appId", "app1").put("appName", "DemoApp").put("view_width", 300)
						.put("view_height", 250).toString();
			} else if (path.equals("/prime/gather")) {
				// GET asks the gather config, POST sends what was gathered
				json = "{\"result\":" + ("GET".equals(method) ? 1 : 0) + "}";
			} else if (path.equals("/prime/active") || path.equals("/prime/close")) {
				json = "{\"result\":0}";
			} else if (path.equals("/download/demo.apk")) {
				return new Answer(200, APK_BYTES);
			} else if (path.equals("/prime/report") || path.equals("/landing")) {
				json = "<html><body>ok</body></html>";
			} else {
				return new Answer(404, new byte[0]);
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		return new Answer(200, json.getBytes("UTF-8"));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}
}
