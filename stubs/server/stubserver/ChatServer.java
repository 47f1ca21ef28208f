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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement for the app's chat server (chat-server.example:8001): one JSON object a line. A
 * connection is bound to the user of its login line (msgID 1 with the password, or 11 with the
 * Weibo token); msgID 2 goes on to its recipient with the sender's id and a time unique for that
 * recipient, or waits in the recipient's queue, handed over as msgID 103 on the next login; read
 * receipts (msgID 4) go on to the peer; heartbeats (msgID 0) are taken and not answered.
 */
public class ChatServer {

	private final StubServers.Store store;
	private final int port;
	private final Map<Integer, Conn> online = new ConcurrentHashMap<Integer, Conn>();
	private final Map<Integer, List<JSONObject>> offline = new ConcurrentHashMap<Integer, List<JSONObject>>();
	private final Map<Integer, Long> lastTime = new ConcurrentHashMap<Integer, Long>();
	private ServerSocket server;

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
		List<JSONObject> q = offline.get(to);
		if (q == null) {
			q = new ArrayList<JSONObject>();
			offline.put(to, q);
		}
		q.add(new JSONObject().put("fromUserID", from).put("type", type).put("msg", msg).put("time", now));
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
			} else if (userID == 0) {
				return;
			} else if (msgID == 2) {
				deliver(userID, m.getInt("userID"), m.optInt("type", 1), m.optString("msg"));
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
