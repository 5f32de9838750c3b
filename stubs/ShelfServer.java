/*
 * Stand-in for the servers the app talks to, for runs and tests on this machine only: the account
 * server (login, device binding), the licence server, which always refuses, the book cloud and the
 * Weishufang box. It listens on 127.0.0.1 and serves the data folder it is given.
 *
 * Run: java stubs/ShelfServer.java <port> <data folder> [address to announce as the box]
 *
 * The data folder holds users.txt, one user a line: name password id; and a folder per book:
 * __meta.xml (<main src="file"/> then <Book_info book_name=".." author=".."/>), the book file,
 * __cover.jpg, and the audio chapters as <chapterId>.mp3. Sessions and bound devices are kept
 * while it runs. The box's announcement goes out with time-to-live 0, so it never leaves this
 * machine.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ShelfServer {
	private static final Pattern SESSIONS = Pattern.compile("/api/users/([^/]+)/sessions");
	private static final Pattern DEVICE_CHECK = Pattern.compile("/api/users/([^/]+)/uuid/([^/]+)");
	private static final Pattern DEVICES = Pattern.compile("/api/users/([^/]+)/devices");
	private static final Pattern BOOK_INFO = Pattern.compile("/book/info/([^/]+)/[^/]+");
	private static final Pattern BOOK_LENGTH = Pattern.compile("/book/length/([^/]+)");
	private static final Pattern COVER = Pattern.compile("/(?:cover|resources_local/cover)/([^/.]+)(?:\\.jpg)?");
	private static final Pattern BOX_BOOK = Pattern.compile("/resources_local/books/([^/.]+)\\.([^/]+)");
	private static final Pattern BOX_TING = Pattern.compile("/resources_local/tings/([^/]+)/([^/]+)\\.mp3");
	/** /download/{bookId}/{type} and the cloud shelf's .../{bookId}/{chapterId}: 0 is the whole book */
	private static final Pattern DOWNLOAD = Pattern.compile(".*/([^/]+)/([^/]+)");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

	public static final String ANNOUNCE_GROUP = "224.0.0.1";
	public static final int ANNOUNCE_PORT = 55559;

	private final File dataDir;
	private final ServerSocket server;
	/** sessionId to user id */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	/** user id to its bound device ids */
	private final Map<String, Set<String>> devices = new ConcurrentHashMap<>();

	public ShelfServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public ShelfServer start() {
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		return this;
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
	}

	public int port() {
		return server.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		ShelfServer s = new ShelfServer(Integer.parseInt(args[0]), new File(args[1])).start();
		System.out.println("ShelfServer on 127.0.0.1:" + s.port() + " serving " + args[1]);
		while (args.length > 2) {
			announce("wsf1234567890&" + args[2]);
			Thread.sleep(2000);
		}
		Thread.currentThread().join();
	}

	/** Sends the box's announcement once, with time-to-live 0. */
	public static void announce(String content) throws IOException {
		try (MulticastSocket socket = new MulticastSocket()) {
			socket.setTimeToLive(0);
			byte[] data = content.getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ANNOUNCE_GROUP), ANNOUNCE_PORT));
		}
	}

	/** One request a connection. */
	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			String[] requestLine = readLine(in).split(" ");
			Map<String, String> headers = new LinkedHashMap<>();
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			// The body is read only by Content-Length. A request body sent with chunked transfer
			// encoding, which HTTP/1.1 servers accept, is read here as empty.
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			Response response = handle(requestLine[1], headers, new String(body, StandardCharsets.UTF_8));
			OutputStream out = s.getOutputStream();
			StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + " " + response.reason() + "\r\n");
			response.headers.put("Content-Length", String.valueOf(response.body.length));
			response.headers.put("Connection", "close");
			for (Map.Entry<String, String> h : response.headers.entrySet()) {
				head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
			}
			out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
			out.write(response.body);
			out.flush();
		} catch (Exception e) {
			// the client went away
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c == -1) {
				throw new IOException("connection closed");
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	private Response handle(String target, Map<String, String> headers, String body) throws IOException {
		String path = target.split("\\?")[0];
		Matcher m;
		if ((m = SESSIONS.matcher(path)).matches()) {
			return login(m.group(1), jsonField(body, "password"));
		} else if ((m = DEVICE_CHECK.matcher(path)).matches()) {
			Set<String> bound = devices.get(m.group(1));
			return bound != null && bound.contains(m.group(2)) ? Response.json(200, "{\"state\":\"200\"}")
					: Response.json(400, "{\"state\":\"400\",\"message\":\"device not bound\"}");
		} else if ((m = DEVICES.matcher(path)).matches()) {
			return bind(m.group(1), body, cookie(headers, "sessionId"));
		} else if (path.equals("/downloadRights.whtml")) {
			return new Response(403, "text/plain", "no rights for this device".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/") || path.endsWith("/download.aspx")) {
			return new Response(200, "text/plain", "Weishufang".getBytes(StandardCharsets.UTF_8));
		} else if ((m = BOOK_INFO.matcher(path)).matches()) {
			return bookInfo(m.group(1), headers.get("host"));
		} else if ((m = BOOK_LENGTH.matcher(path)).matches()) {
			File book = bookFile(m.group(1), null);
			return book == null ? notFound() : Response.json(200, "{\"fileLength\":" + book.length() + "}");
		} else if ((m = COVER.matcher(path)).matches()) {
			return file(new File(new File(dataDir, m.group(1)), "__cover.jpg"), null, "image/jpeg", headers);
		} else if ((m = BOX_BOOK.matcher(path)).matches()) {
			return file(bookFile(m.group(1), m.group(2)), null, "application/octet-stream", headers);
		} else if ((m = BOX_TING.matcher(path)).matches()) {
			return file(new File(new File(dataDir, m.group(1)), m.group(2) + ".mp3"), null, "audio/mpeg", headers);
		} else if ((m = DOWNLOAD.matcher(path)).matches()) {
			String bookId = m.group(1);
			if (m.group(2).equals("0")) {
				return packed(bookId, headers);
			}
			return file(new File(new File(dataDir, bookId), m.group(2) + ".mp3"), m.group(2) + ".mp3", "audio/mpeg", headers);
		}
		return notFound();
	}

	private Response login(String name, String password) throws IOException {
		for (String line : Files.readAllLines(new File(dataDir, "users.txt").toPath())) {
			String[] user = line.trim().split("\\s+");
			if (user.length == 3 && user[0].equals(name) && user[1].equals(password)) {
				String sessionId = UUID.randomUUID().toString();
				sessions.put(sessionId, user[2]);
				Response r = Response.json(200, "{\"state\":\"200\",\"id\":\"" + user[2] + "\",\"sessionId\":\"" + sessionId + "\"}");
				r.headers.put("Set-Cookie", "sessionId=" + sessionId + "; Path=/");
				return r;
			}
		}
		return Response.json(401, "{\"state\":\"401\",\"message\":\"wrong name or password\"}");
	}

	private Response bind(String userId, String body, String sessionId) {
		String caption = jsonField(body, "caption");
		String uuid = jsonField(body, "uuid");
		String sessionUser = sessions.get(sessionId);
		if (sessionUser == null || !sessionUser.equals(userId)) {
			return Response.json(200, "{\"state\":\"500\",\"message\":\"请先登录\"}");
		} else if (caption == null || caption.trim().isEmpty() || uuid == null) {
			return Response.json(200, "{\"state\":\"500\",\"message\":\"设备名称不能为空\"}");
		}
		devices.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet()).add(uuid);
		return Response.json(200, "{\"state\":\"200\"}");
	}

	/** The book info document: value 0 with the book's name, author and cover, else value 1. */
	private Response bookInfo(String bookId, String host) throws IOException {
		String meta = meta(bookId);
		String xml = meta == null ? "<result><value>1</value></result>"
				: "<result><value>0</value><bookInfo><bookId>" + bookId + "</bookId><bookName>"
						+ attribute(meta, "book_name") + "</bookName><authorName>" + attribute(meta, "author")
						+ "</authorName><smallLogo>http://" + host + "/cover/" + bookId + "</smallLogo></bookInfo></result>";
		return new Response(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	/** The whole book folder packed as <bookId>.zip. */
	private Response packed(String bookId, Map<String, String> headers) throws IOException {
		File[] files = new File(dataDir, bookId).listFiles();
		if (meta(bookId) == null || files == null) {
			return notFound();
		}
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (File f : files) {
				if (!f.getName().endsWith(".mp3")) {
					out.putNextEntry(new ZipEntry(f.getName()));
					out.write(Files.readAllBytes(f.toPath()));
					out.closeEntry();
				}
			}
		}
		return ranged(zip.toByteArray(), bookId + ".zip", "application/zip", headers);
	}

	private Response file(File file, String name, String type, Map<String, String> headers) throws IOException {
		return file == null || !file.isFile() ? notFound() : ranged(Files.readAllBytes(file.toPath()), name, type, headers);
	}

	/** The content, or from the requested Range on as 206. */
	private static Response ranged(byte[] content, String name, String type, Map<String, String> headers) {
		Matcher range = RANGE.matcher(headers.getOrDefault("range", ""));
		int from = range.matches() ? Math.min(Integer.parseInt(range.group(1)), content.length) : 0;
		byte[] part = java.util.Arrays.copyOfRange(content, from, content.length);
		Response r = new Response(from > 0 ? 206 : 200, type, part);
		if (from > 0) {
			r.headers.put("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
		}
		if (name != null) {
			r.headers.put("Content-Disposition", "attachment; filename=" + name);
		}
		return r;
	}

	private String meta(String bookId) throws IOException {
		File meta = new File(new File(dataDir, bookId), "__meta.xml");
		return meta.isFile() ? new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8) : null;
	}

	/** The book file that __meta.xml names, when its extension is ext (any, for null). */
	private File bookFile(String bookId, String ext) throws IOException {
		String meta = meta(bookId);
		String src = meta == null ? null : attribute(meta, "src");
		return src == null || (ext != null && !src.endsWith("." + ext)) ? null : new File(new File(dataDir, bookId), src);
	}

	private static String attribute(String xml, String name) {
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	/** A cookie's value; a session id sent as "sessionId=sessionId=.." counts too. */
	private static String cookie(Map<String, String> headers, String name) {
		for (String part : headers.getOrDefault("cookie", "").split(";")) {
			String p = part.trim();
			if (p.startsWith(name + "=")) {
				String value = p.substring(name.length() + 1);
				return value.startsWith(name + "=") ? value.substring(name.length() + 1) : value;
			}
		}
		return "";
	}

	/** A string field of a flat JSON object. */
	private static String jsonField(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private static Response notFound() {
		return new Response(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static class Response {
		final int status;
		final Map<String, String> headers = new LinkedHashMap<>();
		final byte[] body;

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.body = body;
			headers.put("Content-Type", type);
		}

		static Response json(int status, String json) {
			return new Response(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
		}

		String reason() {
			switch (status) {
			case 200: return "OK";
			case 206: return "Partial Content";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 403: return "Forbidden";
			default: return "Not Found";
			}
		}
	}
}
