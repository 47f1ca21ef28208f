package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement for the app's chat server (chat-server.example:8001): one JSON object a line. A
 * connection is bound to the user of its login line (msgID 1 with the password, or 11 with the
 * Weibo token); msgID 2 goes on to its recipient with the sender's id and a time unique for that
 * recipient, or waits in the recipient's queue, handed over as msgID 103 on the next login; read
 * receipts (msgID 4) go on to the peer; heartbeats (msgID 0) are taken and not answered.
 * Chat limit: a man without VIP may start chats with {@link #dailyNewChats} women a day; a message
 * to one more is not delivered and comes back as msgID 107 (waitTime = until midnight), unless it
 * is sent again with isPay 1 and 20 coins are taken from his "currency". A limit that no longer
 * holds (the next day, or he has VIP now) is lifted with msgID 110 on his next login, heartbeat or
 * message.
 */
public class ChatServer {

	private final StubServers.Store store;
	private final int port;
	private final Map<Integer, Conn> online = new ConcurrentHashMap<Integer, Conn>();
	private final Map<Integer, List<JSONObject>> offline = new ConcurrentHashMap<Integer, List<JSONObject>>();
	private final Map<Integer, Long> lastTime = new ConcurrentHashMap<Integer, Long>();
	private ServerSocket server;
	/** How many women a man without VIP may start a chat with each day. */
	public volatile int dailyNewChats = 10;
	private final Map<Integer, Set<Integer>> chatted = new HashMap<Integer, Set<Integer>>();
	/** Per sender: the women he was stopped for, and when that stop ends (midnight of that day). */
	private final Map<Integer, Map<Integer, Long>> limited = new HashMap<Integer, Map<Integer, Long>>();
	private long day = midnight();

	ChatServer(StubServers.Store store, int port) {
		this.store = store;
		this.port = port;
	}

	void start() throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread r = new Thread(new Conn(s)::run, "chat-conn");
					r.setDaemon(true);
					r.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "chat-accept");
		t.setDaemon(true);
		t.start();
	}

	/** Whether a user has a logged-in chat connection. */
	public boolean isOnline(int userID) {
		return online.containsKey(userID);
	}

	/** Sends a line from the server itself (notices, tickers, kicks) to a user who is online. */
	public boolean push(int userID, JSONObject line) {
		Conn c = online.get(userID);
		return c != null && c.send(line);
	}

	/** Delivers a chat message (msgID 2) from one user to another, queued while the recipient is away. */
	public synchronized void deliver(int from, int to, int type, String msg) throws Exception {
		long now = System.currentTimeMillis();
		Long last = lastTime.get(to);
		if (last != null && now <= last) {
			now = last + 1;
		}
		lastTime.put(to, now);
		Conn c = online.get(to);
		if (c != null && c.send(new JSONObject().put("msgID", 2).put("userID", from).put("type", type).put("msg", msg)
				.put("time", now))) {
			return;
		}
		offline.computeIfAbsent(to, k -> new ArrayList<JSONObject>()).add(new JSONObject()
				.put("fromUserID", from).put("type", type).put("msg", msg).put("time", now));
	}

	private static long midnight() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	private Set<Integer> chatted(int from) {
		return chatted.computeIfAbsent(from, k -> new HashSet<Integer>());
	}

	private Map<Integer, Long> limited(int from) {
		return limited.computeIfAbsent(from, k -> new HashMap<Integer, Long>());
	}

	/** Whether the chat limit lets this message through; a paid one takes 20 coins. */
	private synchronized boolean mayChat(int from, int to, boolean paid) throws Exception {
		if (System.currentTimeMillis() >= day) {
			day = midnight();
			chatted.clear();
		}
		JSONObject me = store.users.get(from), peer = store.users.get(to);
		Set<Integer> mine = chatted(from);
		boolean free = mine.contains(to) || me == null || peer == null || me.optInt("sex") != 1
				|| peer.optInt("sex") != 2 || me.optInt("vipType") > 0 || mine.size() < dailyNewChats;
		if (!free && paid && me.optInt("currency") >= 20) {
			me.put("currency", me.optInt("currency") - 20);
			free = true;
		}
		if (free) {
			mine.add(to);
			limited(from).remove(to);
		} else {
			limited(from).put(to, day);
		}
		return free;
	}

	/** Lifts the limits of a user that no longer hold: a new day, or VIP now. */
	private void lift(int userID) throws Exception {
		List<Integer> peers = new ArrayList<Integer>();
		synchronized (this) {
			JSONObject me = store.users.get(userID);
			boolean vip = me != null && me.optInt("vipType") > 0;
			for (Map.Entry<Integer, Long> stop : limited(userID).entrySet()) {
				if (vip || System.currentTimeMillis() >= stop.getValue()) {
					peers.add(stop.getKey());
				}
			}
			limited(userID).keySet().removeAll(peers);
		}
		for (int peer : peers) {
			push(userID, new JSONObject().put("msgID", 110).put("userID", peer));
		}
	}

	private class Conn {
		private final Socket socket;
		private OutputStream out;
		private int userID;

		Conn(Socket socket) {
			this.socket = socket;
		}

		void run() {
			try {
				out = socket.getOutputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
						StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					if (line.length() > 0) {
						handle(new JSONObject(line));
					}
				}
			} catch (Exception e) {
				// a broken line or a closed socket ends the connection
			} finally {
				if (userID != 0) {
					online.remove(userID, this);
				}
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		private void handle(JSONObject m) throws Exception {
			int msgID = m.optInt("msgID", -1);
			if (msgID == 1 || msgID == 11) {
				JSONObject u = store.users.get(m.optInt("userID"));
				boolean ok = u != null && (msgID == 1 ? u.optString("pwd").equals(m.optString("pwd"))
						: store.weibo.containsValue(u.getInt("userID")));
				if (!ok) {
					return;
				}
				userID = u.getInt("userID");
				Conn old = online.put(userID, this);
				if (old != null && old != this) {
					old.send(new JSONObject().put("msgID", 105));
				}
				List<JSONObject> q;
				synchronized (ChatServer.this) {
					q = offline.remove(userID);
				}
				if (q != null && !q.isEmpty()) {
					send(new JSONObject().put("msgID", 103).put("data", new JSONArray(q)));
				}
				lift(userID);
			} else if (userID == 0) {
				return;
			} else if (msgID == 0) {
				lift(userID);
			} else if (msgID == 2) {
				lift(userID);
				int to = m.getInt("userID");
				if (!mayChat(userID, to, m.optInt("isPay") == 1)) {
					long now = System.currentTimeMillis();
					send(new JSONObject().put("msgID", 107).put("userID", to).put("waitTime", day - now)
							.put("timeNow", now));
					return;
				}
				deliver(userID, to, m.optInt("type", 1), m.optString("msg"));
			} else if (msgID == 4) {
				push(m.getInt("userID"), new JSONObject().put("msgID", 4).put("userID", userID));
			}
		}

		synchronized boolean send(JSONObject line) {
			try {
				out.write((line.toString() + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}
}
