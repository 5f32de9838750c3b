/*
 * Stand-in for the servers the app talks to, for runs and tests on this machine only: the account
 * server (login, device binding) and the licence server, which always refuses. It listens on
 * 127.0.0.1 and serves the data folder it is given.
 *
 * Run: java stubs/ShelfServer.java <port> <data folder>
 *
 * <data folder>/users.txt holds one user a line: name password id. Sessions and bound devices are
 * kept while it runs.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShelfServer {
	private static final Pattern SESSIONS = Pattern.compile("/api/users/([^/]+)/sessions");
	private static final Pattern DEVICE_CHECK = Pattern.compile("/api/users/([^/]+)/uuid/([^/]+)");
	private static final Pattern DEVICES = Pattern.compile("/api/users/([^/]+)/devices");

	private final File dataDir;
	private final HttpServer server;
	/** sessionId to user id */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	/** user id to its bound device ids */
	private final Map<String, Set<String>> devices = new ConcurrentHashMap<>();

	public ShelfServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
	}

	public ShelfServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		ShelfServer s = new ShelfServer(Integer.parseInt(args[0]), new File(args[1])).start();
		System.out.println("ShelfServer on 127.0.0.1:" + s.port() + " serving " + args[1]);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Matcher m;
		if ((m = SESSIONS.matcher(path)).matches()) {
			login(ex, m.group(1), jsonField(body(ex), "password"));
		} else if ((m = DEVICE_CHECK.matcher(path)).matches()) {
			Set<String> bound = devices.get(m.group(1));
			if (bound != null && bound.contains(m.group(2))) {
				json(ex, 200, "{\"state\":\"200\"}");
			} else {
				json(ex, 400, "{\"state\":\"400\",\"message\":\"device not bound\"}");
			}
		} else if ((m = DEVICES.matcher(path)).matches()) {
			bind(ex, m.group(1), body(ex));
		} else if (path.equals("/downloadRights.whtml")) {
			send(ex, 403, "text/plain", "no rights for this device".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private void login(HttpExchange ex, String name, String password) throws IOException {
		for (String line : Files.readAllLines(new File(dataDir, "users.txt").toPath())) {
			String[] user = line.trim().split("\\s+");
			if (user.length == 3 && user[0].equals(name) && user[1].equals(password)) {
				String sessionId = UUID.randomUUID().toString();
				sessions.put(sessionId, user[2]);
				ex.getResponseHeaders().add("Set-Cookie", "sessionId=" + sessionId + "; Path=/");
				json(ex, 200, "{\"state\":\"200\",\"id\":\"" + user[2] + "\",\"sessionId\":\"" + sessionId + "\"}");
				return;
			}
		}
		json(ex, 401, "{\"state\":\"401\",\"message\":\"wrong name or password\"}");
	}

	private void bind(HttpExchange ex, String userId, String body) throws IOException {
		String caption = jsonField(body, "caption");
		String uuid = jsonField(body, "uuid");
		String sessionUser = sessions.get(cookie(ex, "sessionId"));
		if (sessionUser == null || !sessionUser.equals(userId)) {
			json(ex, 200, "{\"state\":\"500\",\"message\":\"请先登录\"}");
		} else if (caption == null || caption.trim().isEmpty() || uuid == null) {
			json(ex, 200, "{\"state\":\"500\",\"message\":\"设备名称不能为空\"}");
		} else {
			devices.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet()).add(uuid);
			json(ex, 200, "{\"state\":\"200\"}");
		}
	}

	/** The value of a cookie, taking either "name=value" or, as a bare value, "sessionId=name=value". */
	private static String cookie(HttpExchange ex, String name) {
		String header = ex.getRequestHeaders().getFirst("Cookie");
		if (header != null) {
			for (String part : header.split(";")) {
				String p = part.trim();
				if (p.startsWith(name + "=")) {
					String value = p.substring(name.length() + 1);
					return value.startsWith(name + "=") ? value.substring(name.length() + 1) : value;
				}
			}
		}
		return "";
	}

	/** A string field of a flat JSON object. */
	private static String jsonField(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void json(HttpExchange ex, int status, String json) throws IOException {
		send(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
