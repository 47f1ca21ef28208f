package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Replacement for the app's servers, which can't be had here: the REST server
 * (user.server.example:8002, /mbm/...), its file store (/oss/... on the same port, standing in for
 * the OSS upload host and the download URL the S3 keys give), the share web pages
 * (share.server.example:80) and the chat socket (ChatServer, chat-server.example:8001). It keeps
 * everything in memory and answers from what the app sent it. stubs/hosts points those names at
 * this machine. start() is idempotent within a JVM.
 */
public class StubServers {

	public static final int REST_PORT = 8002, SHARE_PORT = 80, CHAT_PORT = 8001;
	/** Where the app's S3 keys say files are; uploads go there too (setting mbm.uploadUrl). */
	public static final String FILE_URL = "http://user.server.example:" + REST_PORT + "/oss";
	public static final String KEY_ID = "mbm-stub-key", KEY = "mbm-stub-secret", BUCKET = "mbmimg",
			CHAT_BUCKET = "mbmchat";

	private static StubServers instance;

	final Store store = new Store();
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	final Rest rest = new Rest(this);
	ChatServer chat;
	private HttpServer restServer, shareServer;

	public static synchronized StubServers start() throws IOException {
		if (instance == null) {
			StubServers s = new StubServers();
			s.files.put("/" + BUCKET + "/" + Store.BANNER, readAll(StubServers.class.getResourceAsStream("banner.png")));
			s.restServer = HttpServer.create(new InetSocketAddress("127.0.0.1", REST_PORT), 50);
			s.restServer.createContext("/mbm/", s::handleRest);
			s.restServer.createContext("/oss/", s::handleFile);
			s.restServer.setExecutor(Executors.newCachedThreadPool());
			s.restServer.start();
			s.shareServer = HttpServer.create(new InetSocketAddress("127.0.0.1", SHARE_PORT), 50);
			s.shareServer.createContext("/", s::handleShare);
			s.shareServer.setExecutor(Executors.newCachedThreadPool());
			s.shareServer.start();
			s.chat = new ChatServer(s.store, CHAT_PORT);
			s.chat.start();
			instance = s;
		}
		return instance;
	}

	public static StubServers get() {
		return instance;
	}

	/** Registers a user as POST /mbm/user/reg does, for tests and runs that begin logged in. */
	public JSONObject register(String email, String pwd, String uname, int sex) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		q.put("email", email);
		q.put("pwd", pwd);
		q.put("uname", uname);
		q.put("sex", String.valueOf(sex));
		q.put("birthday", "1990-01-01");
		q.put("height", "170");
		Rest.Call call = new Rest.Call("/mbm/user/reg", new String[0], q, null);
		JSONObject reply = rest.handle(call);
		return store.users.get(reply.getJSONObject("user").getInt("userID"));
	}

	public Store store() {
		return store;
	}

	public ChatServer chat() {
		return chat;
	}

	static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/** A query string's pairs, decoded as form values ('+' is a space). */
	static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw == null) {
			return q;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1).replace('+', ' ')));
			}
		}
		return q;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private void handleRest(HttpExchange ex) throws IOException {
		String sid = null;
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) {
			for (String c : cookie.split(";")) {
				c = c.trim();
				if (c.startsWith("SID=")) {
					sid = c.substring(4);
				}
			}
		}
		String path = ex.getRequestURI().getRawPath();
		String[] segs = path.substring(1).split("/");
		for (int i = 0; i < segs.length; i++) {
			segs[i] = decode(segs[i]);
		}
		Rest.Call call = new Rest.Call(path, segs, query(ex.getRequestURI().getRawQuery()),
				store.sessions.get(sid == null ? "" : sid));
		String reply;
		try {
			reply = rest.handle(call).toString();
		} catch (Exception e) {
			reply = "{\"code\":1,\"msg\":" + JSONObject.quote(String.valueOf(e)) + "}";
		}
		if (call.newSession != null) {
			String newSid = UUID.randomUUID().toString().replace("-", "");
			store.sessions.put(newSid, call.newSession);
			ex.getResponseHeaders().add("Set-Cookie", "SID=" + newSid + "; Path=/");
		}
		if (call.dropSession && sid != null) {
			store.sessions.remove(sid);
		}
		send(ex, 200, "application/json;charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
	}

	/** The file store: PUT stores the body under its path, GET returns it (with Range: 206). */
	private void handleFile(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/oss".length());
		if ("PUT".equals(ex.getRequestMethod())) {
			byte[] body = readAll(ex.getRequestBody());
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !auth.startsWith("OSS " + KEY_ID + ":")) {
				send(ex, 403, "text/plain", "bad key".getBytes(StandardCharsets.UTF_8));
				return;
			}
			files.put(path, body);
			send(ex, 200, "text/plain", new byte[0]);
			return;
		}
		byte[] data = files.get(path);
		if (data == null) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] ab = range.substring(6).split("-", -1);
			int a = Integer.parseInt(ab[0].trim());
			int b = ab.length > 1 && ab[1].trim().length() > 0 ? Integer.parseInt(ab[1].trim()) : data.length - 1;
			b = Math.min(b, data.length - 1);
			byte[] part = new byte[Math.max(b - a + 1, 0)];
			System.arraycopy(data, a, part, 0, part.length);
			ex.getResponseHeaders().add("Content-Range", "bytes " + a + "-" + b + "/" + data.length);
			send(ex, 206, "application/octet-stream", part);
			return;
		}
		send(ex, 200, "application/octet-stream", data);
	}

	/** The share host's plain web pages and its share call. */
	private void handleShare(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if (path.startsWith("/app/share/repeatSharePhone")) {
			String reply;
			try {
				reply = rest.repeatShare(q.get("p")).toString();
			} catch (Exception e) {
				reply = "{\"code\":1}";
			}
			send(ex, 200, "application/json;charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
			return;
		}
		String title = path.startsWith("/app/config/server") ? "MBM服务条款" : path.startsWith("/app/config/recomm")
				? "精品应用推荐" : null;
		if (title == null) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		String page = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
				+ "</h3><p>" + path + "</p></body></html>";
		send(ex, 200, "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
		}
		ex.close();
	}

	/** Everything the replacement server knows, in memory. */
	public static class Store {
		public final Map<Integer, JSONObject> users = new ConcurrentHashMap<Integer, JSONObject>();
		public final Map<String, Integer> sessions = new ConcurrentHashMap<String, Integer>();
		public final Map<String, Integer> weibo = new ConcurrentHashMap<String, Integer>();
		final Map<Integer, JSONObject> configs = new ConcurrentHashMap<Integer, JSONObject>();
		public final Map<String, String> mails = new HashMap<String, String>();
		/** The boot reports (POST /mbm/config/client) received, in order. */
		public final List<JSONObject> clients = new CopyOnWriteArrayList<JSONObject>();
		final JSONArray gifts = new JSONArray(), shareTags = new JSONArray();
		/** The ranking tab's banner: its picture (banner.png, in the file store from the start) and its page. */
		static final String BANNER = "banner/" + BUCKET + "_1.png";
		final JSONObject rankingBanner = new JSONObject();
		/** Each user's unread counts for /mbm/share/newreply: {newReply, dynamicCount, askCount}. */
		public final Map<Integer, int[]> newCounts = new ConcurrentHashMap<Integer, int[]>();
		/** Whom each user follows, and whom each user has blocked. */
		public final Map<Integer, java.util.Set<Integer>> follows = new ConcurrentHashMap<Integer, java.util.Set<Integer>>(),
				blocks = new ConcurrentHashMap<Integer, java.util.Set<Integer>>();
		/** The reports received (/mbm/suggest/reporttype): from, userID, type. */
		public final List<JSONObject> reports = new CopyOnWriteArrayList<JSONObject>();
		/** The newest release /mbm/version/{ver} offers to older clients, or null when none is published. */
		volatile JSONObject latestVersion;
		/** The shares ("limit show") by key: see ShareRoutes. */
		public final Map<String, JSONObject> shares = new ConcurrentHashMap<String, JSONObject>();
		private int nextUserID = 100001;

		Store() {
			try {
				String[] names = { "玫瑰", "巧克力", "香水", "钻戒" };
				int[] prices = { 10, 20, 50, 100 };
				for (int i = 0; i < names.length; i++) {
					gifts.put(new JSONObject().put("giftID", i + 1).put("name", names[i]).put("img", "")
							.put("exchange", prices[i]).put("glamour", prices[i] / 10).put("status", 1));
				}
				String[] tags = { "美腿", "健身", "名车", "生活" };
				for (int i = 0; i < tags.length; i++) {
					shareTags.put(new JSONObject().put("tagID", i + 1).put("name", tags[i]).put("status", 1));
				}
				rankingBanner.put("img", BANNER).put("url", "http://share.server.example/app/config/recomm/android/1");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		synchronized JSONObject newUser() throws Exception {
			JSONObject u = new JSONObject();
			u.put("userID", nextUserID++);
			users.put(u.getInt("userID"), u);
			return u;
		}

		public JSONObject byEmail(String email) {
			for (JSONObject u : users.values()) {
				if (email != null && email.equalsIgnoreCase(u.optString("email"))) {
					return u;
				}
			}
			return null;
		}

		JSONObject config(int userID) throws Exception {
			JSONObject c = configs.get(userID);
			if (c == null) {
				c = new JSONObject().put("isPush", 0).put("dndStartTime", 0L).put("dndEndTime", 0L).put("isShare", 1);
				configs.put(userID, c);
			}
			return c;
		}

		/**
		 * Publishes a release: clients older than it are offered it, forced (upType 2) or optional (1).
		 * A null version withdraws it.
		 */
		public void publishVersion(String version, boolean forced, String url, String des) throws Exception {
			latestVersion = version == null ? null : new JSONObject().put("version", version).put("forced", forced)
					.put("url", url).put("des", des);
		}

		static JSONArray arr(Object... items) {
			JSONArray a = new JSONArray();
			for (Object o : items) {
				a.put(o);
			}
			return a;
		}
	}
}
