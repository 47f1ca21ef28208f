package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import stubserver.StubServers.Store;

/**
 * The replacement server's shares ("limit show", /mbm/share/... but queryvideo/sendvideo): each
 * share in Store.shares keeps its owner, picture or video, text, remaining and read counts, who
 * read it, praises ("ask for more"), replies and reports. Replies, asks and friends' new shares
 * raise the users' counters in Store.newCounts {newReply, dynamicCount, askCount}, which
 * /mbm/share/newreply reads.
 */
class ShareRoutes implements Rest.Routes {

	/** Shares a user may publish in one day (more: code 31). */
	static final int DAILY_SHARES = 5;
	/** Views a revive by sharing adds (the share host's repeatSharePhone). */
	static final int REVIVE_TIMES = 10;
	private static final int PAGE = 20, REPLY_PAGE = 20, PRAISE_PAGE = 10;

	private final StubServers servers;
	private final Store store;

	ShareRoutes(StubServers servers) {
		this.servers = servers;
		this.store = servers.store;
	}

	@Override
	public JSONObject handle(Rest.Call c, JSONObject me) throws Exception {
		if (!c.is("/mbm/share")) {
			return null;
		}
		int uid = me.getInt("userID");
		if (c.is("/mbm/share/newreply")) {
			int[] n = count(uid);
			return Rest.code(0).put("newReply", n[0]).put("dynamicCount", n[1]).put("askCount", n[2]);
		}
		String what = c.seg(2);
		if (what.equals("querysharetype")) {
			List<JSONObject> all = new ArrayList<JSONObject>(store.shares.values());
			final boolean hot = Rest.toInt(c.seg(4)) == 1;
			Collections.sort(all, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					if (hot && heat(a) != heat(b)) {
						return heat(b) - heat(a);
					}
					return Long.compare(b.optLong("createTime"), a.optLong("createTime"));
				}
			});
			return Rest.code(0).put("share", page(all, Rest.toInt(c.seg(3)), PAGE, true));
		}
		if (what.equals("queryshare")) {
			int owner = Rest.toInt(c.seg(4));
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject s : newestFirst()) {
				if (s.getInt("userID") == owner) {
					list.add(s);
				}
			}
			return Rest.code(0).put("share", page(list, Rest.toInt(c.seg(3)), PAGE, true));
		}
		if (what.equals("uploadshare")) {
			return upload(c, me);
		}
		if (what.equals("friendinfo")) {
			return friendInfo(uid, Rest.toInt(c.seg(3)));
		}
		if (what.equals("userreply")) {
			return userReply(uid, Rest.toInt(c.seg(3)));
		}
		if (what.equals("askformore")) {
			return askForMore(uid, Rest.toInt(c.seg(3)));
		}
		if (what.equals("replypost")) {
			return reply(uid, c.q.get("p"), Rest.toInt(c.q.get("uid")), c.q.get("content"));
		}
		if (!what.matches("browseshare|queryreply|querypraise|praise|report|delshare")) {
			return null;
		}
		JSONObject share = store.shares.get(c.seg(3));
		if (share == null) {
			return Rest.code(29);
		}
		synchronized (share) {
			if (what.equals("browseshare")) {
				return browse(share, me);
			}
			if (what.equals("queryreply")) {
				return Rest.code(0).put("replys", page(newestFirst(share.getJSONArray("replys")), Rest.toInt(c.seg(4)),
						REPLY_PAGE, false));
			}
			if (what.equals("querypraise")) {
				return Rest.code(0).put("praiseUsers", page(newestFirst(share.getJSONArray("praises")),
						Rest.toInt(c.seg(4)), PRAISE_PAGE, false));
			}
			if (what.equals("praise")) {
				JSONArray praises = share.getJSONArray("praises");
				for (int i = 0; i < praises.length(); i++) {
					if (praises.getInt(i) == uid) {
						return Rest.code(44);
					}
				}
				praises.put(uid);
				int owner = share.getInt("userID");
				if (owner != uid) {
					share.getJSONArray("asks").put(new JSONObject().put("key", share.getString("key"))
							.put("askUserID", uid).put("createTime", System.currentTimeMillis()));
					count(owner)[2]++;
				}
				return Rest.code(0);
			}
			if (what.equals("report")) {
				share.getJSONArray("reports").put(new JSONObject().put("userID", uid).put("reason", Rest.toInt(c.seg(4))));
				return Rest.code(0);
			}
			if (what.equals("delshare")) {
				if (share.getInt("userID") != uid) {
					return Rest.code(14);
				}
				store.shares.remove(share.getString("key"));
				me.put("shareCount", Math.max(me.optInt("shareCount") - 1, 0));
				return Rest.code(0);
			}
		}
		return null;
	}

	/** The share host's /app/share/repeatSharePhone?p={key}: a revivable share gets more views. */
	JSONObject repeatShare(String key) throws Exception {
		JSONObject share = key == null ? null : store.shares.get(key);
		if (share == null) {
			return Rest.code(29);
		}
		synchronized (share) {
			if (share.getInt("reviveState") != 1) {
				return Rest.code(1);
			}
			share.put("remainTimes", Math.min(share.getInt("remainTimes") + REVIVE_TIMES, 50));
			return Rest.code(0).put("addTimes", REVIVE_TIMES);
		}
	}

	private JSONObject upload(Rest.Call c, JSONObject me) throws Exception {
		int uid = me.getInt("userID");
		String img = c.q.get("img");
		int type = Rest.toInt(c.q.get("publishType"));
		if (img == null || img.length() == 0 || (type == 1 && (c.q.get("video") == null || c.q.get("video").isEmpty()))) {
			return Rest.code(1);
		}
		String day = UserRoutes.day(System.currentTimeMillis());
		int today = 0;
		for (JSONObject s : store.shares.values()) {
			if (s.getInt("userID") == uid && UserRoutes.day(s.getLong("createTime")).equals(day)) {
				today++;
			}
		}
		if (today >= DAILY_SHARES) {
			return Rest.code(31);
		}
		String key = uid + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		String url = "http://share.server.example/app/share/" + key;
		JSONObject share = new JSONObject().put("key", key).put("userID", uid).put("img", uid + "/" + img)
				.put("video", type == 1 ? uid + "/" + c.q.get("video") : "").put("publishType", type)
				.put("content", c.q.containsKey("content") ? c.q.get("content") : "")
				.put("remainTimes", Math.max(Rest.toInt(c.q.get("remainTimes")), 1)).put("readTimes", 0)
				.put("reviveState", Rest.toInt(c.q.get("reviveState"))).put("tagID", Rest.toInt(c.q.get("tagID")))
				.put("createTime", System.currentTimeMillis()).put("url", url).put("height", 0)
				.put("praises", new JSONArray()).put("replys", new JSONArray()).put("asks", new JSONArray())
				.put("readers", new JSONArray()).put("reports", new JSONArray());
		store.shares.put(key, share);
		me.put("shareCount", me.optInt("shareCount") + 1);
		// 收藏了发布者的用户多一条新动态
		for (Integer fan : UserRoutes.fansOf(store, uid)) {
			if (fan != uid) {
				count(fan)[1]++;
			}
		}
		// 在线用户的限量秀滚动消息
		if (servers.chat != null) {
			JSONObject line = new JSONObject().put("msgID", 12).put("msg", Store.arr(new JSONObject()
					.put("msg", me.optString("uname") + "发布了新的限量秀").put("key", key)).toString());
			for (Integer id : store.users.keySet()) {
				if (id != uid) {
					servers.chat.push(id, line);
				}
			}
		}
		return Rest.code(0).put("url", url);
	}

	/** browseshare: the owner and earlier readers see it again; others use up one remaining view. */
	private JSONObject browse(JSONObject share, JSONObject me) throws Exception {
		int uid = me.getInt("userID");
		JSONArray readers = share.getJSONArray("readers");
		boolean read = share.getInt("userID") == uid;
		for (int i = 0; !read && i < readers.length(); i++) {
			read = readers.getInt(i) == uid;
		}
		int code = 0;
		if (!read) {
			if (share.getInt("remainTimes") > 0) {
				share.put("remainTimes", share.getInt("remainTimes") - 1).put("readTimes", share.getInt("readTimes") + 1);
				readers.put(uid);
			} else {
				code = 30;
			}
		}
		JSONObject reply = out(share);
		reply.put("code", code).put("replys", page(newestFirst(share.getJSONArray("replys")), 1, REPLY_PAGE, false));
		return reply;
	}

	private JSONObject reply(int uid, String key, int to, String content) throws Exception {
		JSONObject share = key == null ? null : store.shares.get(key);
		if (share == null) {
			return Rest.code(29);
		}
		if (content == null || content.trim().length() == 0) {
			return Rest.code(1);
		}
		synchronized (share) {
			share.getJSONArray("replys").put(new JSONObject().put("userID", to).put("replyUserID", uid)
					.put("content", content).put("createTime", System.currentTimeMillis()));
		}
		int owner = share.getInt("userID");
		if (owner != uid) {
			count(owner)[0]++;
		}
		if (to > 0 && to != uid && to != owner) {
			count(to)[0]++;
		}
		return Rest.code(0);
	}

	/** Friends' (collected users') new shares, newest first, as type 3 dynamics. */
	private JSONObject friendInfo(int uid, int page) throws Exception {
		Set<Integer> collected = UserRoutes.set(store.follows, uid);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject s : newestFirst()) {
			if (collected.contains(s.getInt("userID"))) {
				list.add(new JSONObject().put("userID", s.getInt("userID")).put("type", 3).put("key", s.getString("key"))
						.put("img", s.getString("img")).put("content", s.optString("content"))
						.put("createTime", s.getLong("createTime")));
			}
		}
		if (page == 1) {
			count(uid)[1] = 0;
		}
		return Rest.code(0).put("maps", page(list, page, PAGE, false));
	}

	/** Replies to the user's shares and to the user, by others, newest first. */
	private JSONObject userReply(int uid, int page) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject s : store.shares.values()) {
			JSONArray replys = s.getJSONArray("replys");
			for (int i = 0; i < replys.length(); i++) {
				JSONObject r = replys.getJSONObject(i);
				if (r.getInt("replyUserID") != uid && (s.getInt("userID") == uid || r.getInt("userID") == uid)) {
					// a comment on the share (no target) reaches its owner
					list.add(new JSONObject(r.toString()).put("userID", r.getInt("userID") == 0 ? uid : r.getInt("userID"))
							.put("key", s.getString("key")).put("img", s.getString("img")));
				}
			}
		}
		sortNewest(list);
		if (page == 1) {
			count(uid)[0] = 0;
		}
		return Rest.code(0).put("maps", page(list, page, PAGE, false));
	}

	/** Who asked for more of the user's shares, newest first. */
	private JSONObject askForMore(int uid, int page) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject s : store.shares.values()) {
			if (s.getInt("userID") == uid) {
				JSONArray asks = s.getJSONArray("asks");
				for (int i = 0; i < asks.length(); i++) {
					list.add(asks.getJSONObject(i));
				}
			}
		}
		sortNewest(list);
		if (page == 1) {
			count(uid)[2] = 0;
		}
		return Rest.code(0).put("maps", page(list, page, PAGE, false));
	}

	private int[] count(int uid) {
		return store.newCounts.computeIfAbsent(uid, k -> new int[3]);
	}

	private static int heat(JSONObject s) {
		return s.optInt("readTimes") + s.optJSONArray("praises").length() + s.optJSONArray("replys").length();
	}

	private List<JSONObject> newestFirst() {
		List<JSONObject> all = new ArrayList<JSONObject>(store.shares.values());
		sortNewest(all);
		return all;
	}

	private static void sortNewest(List<JSONObject> list) {
		Collections.sort(list, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("createTime"), a.optLong("createTime"));
			}
		});
	}

	private static List<Object> newestFirst(JSONArray a) throws Exception {
		List<Object> list = new ArrayList<Object>();
		for (int i = a.length() - 1; i >= 0; i--) {
			list.add(a.get(i));
		}
		return list;
	}

	/** One page (from 1) of a list; shares go out as the app sees them. */
	private static JSONArray page(List<?> list, int page, int size, boolean shares) throws Exception {
		JSONArray a = new JSONArray();
		for (Object o : Rest.page(list, page, size)) {
			a.put(shares ? out((JSONObject) o) : o);
		}
		return a;
	}

	/** A share as the app reads it: counts instead of the lists kept here. */
	private static JSONObject out(JSONObject s) throws Exception {
		JSONObject o = new JSONObject(s.toString());
		o.put("praiseCount", s.getJSONArray("praises").length()).put("replyCount", s.getJSONArray("replys").length());
		o.remove("praises");
		o.remove("replys");
		o.remove("asks");
		o.remove("readers");
		o.remove("reports");
		return o;
	}
}
