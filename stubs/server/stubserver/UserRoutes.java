package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.Rest.Call;
import stubserver.StubServers.Store;

/**
 * Users, encounters, follows, blocks, sign-in, rankings and charm (/mbm/lbs/*, /mbm/user/local,
 * sexual, signvip, addfriend, delfriend, friendcnt, friend, friendme, power, /mbm/suggest/forbid,
 * reporttype, recover, /mbm/gift/rank, /mbm/vip/payfans), answered from the users registered in
 * the store and what they sent.
 */
class UserRoutes implements Rest.Routes {

	/** Rows per page of the encounter and follow lists; a page past the end is empty. */
	static final int PAGE = 10;
	/** Coins a day's sign-in gives (a VIP gets twice as many); follows a user without VIP may keep. */
	static final int SIGN_COINS = 5, FOLLOW_LIMIT = 20, FANS_PRICE = 5;

	private final StubServers servers;
	private final Store store;
	/** The day each user last signed in or closed the sign-in, "yyyy-MM-dd". */
	private final Map<Integer, String> signDays = new ConcurrentHashMap<Integer, String>();
	/** Each user's power by day, as the charm curve shows it. */
	private final Map<Integer, TreeMap<String, Integer>> powers = new ConcurrentHashMap<Integer, TreeMap<String, Integer>>();

	UserRoutes(StubServers servers) {
		this.servers = servers;
		this.store = servers.store;
	}

	@Override
	public JSONObject handle(Call c, JSONObject me) throws Exception {
		int uid = c.uid;
		if (c.is("/mbm/lbs/hot")) {
			List<JSONObject> list = others(me);
			Collections.sort(list, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					int d = b.optInt("power") - a.optInt("power");
					return d != 0 ? d : b.optInt("glamour") - a.optInt("glamour");
				}
			});
			return lbs(me, list, Rest.toInt(c.seg(3)));
		}
		if (c.is("/mbm/lbs/new")) {
			List<JSONObject> list = others(me);
			Collections.sort(list, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return b.optInt("userID") - a.optInt("userID");
				}
			});
			return lbs(me, list, Rest.toInt(c.seg(3)));
		}
		if (c.is("/mbm/lbs")) {
			final double lat = Double.parseDouble(c.seg(2)), lon = Double.parseDouble(c.seg(3));
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject u : others(me)) {
				if (u.has("lat")) {
					list.add(u);
				}
			}
			Collections.sort(list, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return Double.compare(km(lat, lon, a), km(lat, lon, b));
				}
			});
			me.put("lat", lat).put("lon", lon);
			return lbs(me, list, Rest.toInt(c.seg(4)));
		}
		if (c.is("/mbm/user/local")) {
			me.put("lat", Double.parseDouble(c.seg(3))).put("lon", Double.parseDouble(c.seg(4)));
			return Rest.code(0);
		}
		if (c.is("/mbm/user/sexual")) {
			me.put("sexual", Rest.toInt(c.seg(3)));
			return Rest.code(0);
		}
		if (c.is("/mbm/user/signvip")) {
			String today = day(System.currentTimeMillis());
			boolean signed = today.equals(signDays.get(uid));
			int coins = signed ? 0 : isVip(me) ? SIGN_COINS * 2 : SIGN_COINS;
			if (c.seg(3).equals("0")) {
				signDays.put(uid, today);
				me.put("currency", me.optInt("currency") + coins);
				return Rest.code(0).put("currency", me.optInt("currency"));
			}
			if (c.seg(3).equals("1")) {
				signDays.put(uid, today);
				return Rest.code(0);
			}
			return Rest.code(0).put("isvip", me.optInt("vipType") == 2 && isVip(me) ? 1 : 0).put("currency", coins);
		}
		if (c.is("/mbm/user/addfriend")) {
			int id = Rest.toInt(c.seg(3));
			JSONObject u = store.users.get(id);
			if (u == null || id == uid) {
				return Rest.code(12);
			}
			Set<Integer> mine = set(store.follows, uid);
			if (!mine.contains(id)) {
				if (!isVip(me) && mine.size() >= FOLLOW_LIMIT) {
					return Rest.code(20);
				}
				mine.add(id);
				u.put("fans", u.optInt("fans") + 1);
			}
			return Rest.code(0);
		}
		if (c.is("/mbm/user/delfriend")) {
			int id = Rest.toInt(c.seg(3));
			if (set(store.follows, uid).remove(id)) {
				JSONObject u = store.users.get(id);
				u.put("fans", Math.max(u.optInt("fans") - 1, 0));
			}
			return Rest.code(0);
		}
		if (c.is("/mbm/user/friendcnt")) {
			return Rest.code(0).put("friend", new JSONObject().put("friendCnt", set(store.follows, uid).size())
					.put("friendMeCnt", fansOf(store, uid).size()));
		}
		if (c.is("/mbm/user/friendme")) {
			if (me.optInt("isFans") == 0) {
				return Rest.code(14);
			}
			return Rest.code(0).put("friend", users(fansOf(store, uid), Rest.toInt(c.seg(3)), uid));
		}
		if (c.is("/mbm/user/friend")) {
			return Rest.code(0).put("friend", users(new ArrayList<Integer>(set(store.follows, uid)), Rest.toInt(c.seg(3)), uid));
		}
		if (c.is("/mbm/vip/payfans")) {
			if (me.optInt("currency") < FANS_PRICE) {
				return Rest.code(25);
			}
			me.put("currency", me.optInt("currency") - FANS_PRICE).put("isFans", 1);
			return Rest.code(0);
		}
		if (c.is("/mbm/suggest/forbid")) {
			set(store.blocks, uid).add(Rest.toInt(c.seg(3)));
			return Rest.code(0);
		}
		if (c.is("/mbm/suggest/reporttype")) {
			int id = Rest.toInt(c.seg(3));
			store.reports.add(new JSONObject().put("from", uid).put("userID", id).put("type", Rest.toInt(c.seg(4))));
			set(store.blocks, uid).add(id);
			return Rest.code(0);
		}
		if (c.is("/mbm/suggest/recover")) {
			set(store.blocks, uid).remove(Rest.toInt(c.seg(3)));
			return Rest.code(0);
		}
		if (c.is("/mbm/gift/rank")) {
			return Rest.code(0).put("lbs", rank(Rest.toInt(c.seg(3))));
		}
		if (c.is("/mbm/user/power")) {
			JSONObject u = store.users.get(Rest.toInt(c.seg(3)));
			if (u == null) {
				return Rest.code(12);
			}
			TreeMap<String, Integer> days = powers.computeIfAbsent(u.getInt("userID"), k -> new TreeMap<String, Integer>());
			days.put(day(System.currentTimeMillis()), u.optInt("power"));
			JSONArray list = new JSONArray();
			for (Map.Entry<String, Integer> e : days.entrySet()) {
				list.put(new JSONObject().put("date", e.getKey()).put("power", e.getValue()));
			}
			int below = 0;
			for (JSONObject o : store.users.values()) {
				if (o.optInt("power") < u.optInt("power")) {
					below++;
				}
			}
			String text = "魅力值" + u.optInt("power") + "，超过了" + (100 * below / store.users.size()) + "%的用户";
			return Rest.code(0).put("power", new JSONObject().put("powerText", text).put("power", list));
		}
		return null;
	}

	/** The other users the encounter lists may show me: not blocked by me, of the sex I chose. */
	private List<JSONObject> others(JSONObject me) {
		int sexual = me.optInt("sexual");
		Set<Integer> blocked = set(store.blocks, me.optInt("userID"));
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject u : store.users.values()) {
			int id = u.optInt("userID");
			if (id != me.optInt("userID") && !blocked.contains(id) && (sexual == 0 || u.optInt("sex") == sexual)) {
				list.add(u);
			}
		}
		return list;
	}

	private JSONObject lbs(JSONObject me, List<JSONObject> list, int page) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject u : Rest.page(list, page, PAGE)) {
			out.put(new JSONObject().put("userID", u.getInt("userID")).put("uname", u.optString("uname"))
					.put("img", u.optString("img")).put("power", u.optInt("power"))
					.put("mark", u.optJSONArray("mark") == null ? new JSONArray() : u.getJSONArray("mark"))
					.put("age", u.optInt("age")).put("height", u.optInt("height")).put("dis", dis(me, u))
					.put("sex", u.optInt("sex")));
		}
		return Rest.code(0).put("lbs", out);
	}

	/** 1 men by coins spent, 2 women by glamour, 3 everyone by fans, 4 the newest users. */
	private JSONArray rank(final int type) throws Exception {
		final String key = type == 1 ? "consumeCurrency" : type == 2 ? "glamour" : type == 3 ? "fans" : "userID";
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject u : store.users.values()) {
			if ((type != 1 || u.optInt("sex") == 1) && (type != 2 || u.optInt("sex") == 2)) {
				list.add(u);
			}
		}
		Collections.sort(list, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return b.optInt(key) - a.optInt(key);
			}
		});
		JSONArray out = new JSONArray();
		for (int i = 0; i < list.size() && i < 50; i++) {
			JSONObject u = list.get(i);
			out.put(new JSONObject().put("userID", u.getInt("userID")).put("uname", u.optString("uname"))
					.put("img", u.optString("img")).put("rank", type == 4 ? 0 : u.optInt(key)));
		}
		return out;
	}

	private JSONArray users(List<Integer> ids, int page, int viewer) throws Exception {
		Collections.sort(ids);
		JSONArray out = new JSONArray();
		for (Integer id : Rest.page(ids, page, PAGE)) {
			JSONObject u = store.users.get(id);
			if (u != null) {
				out.put(servers.rest.publicUser(u, viewer).put("dis", dis(store.users.get(viewer), u)));
			}
		}
		return out;
	}

	/** Who follows the user. */
	static List<Integer> fansOf(Store store, int uid) {
		List<Integer> fans = new ArrayList<Integer>();
		for (Map.Entry<Integer, Set<Integer>> e : store.follows.entrySet()) {
			if (e.getValue().contains(uid)) {
				fans.add(e.getKey());
			}
		}
		return fans;
	}

	static Set<Integer> set(Map<Integer, Set<Integer>> map, int uid) {
		return map.computeIfAbsent(uid, k -> Collections.synchronizedSet(new HashSet<Integer>()));
	}

	private static boolean isVip(JSONObject u) {
		return u.optInt("vipType") == 1 && u.optInt("vip_1EndDays") > 0
				|| u.optInt("vipType") == 2 && u.optLong("vip_2EndTime") > System.currentTimeMillis();
	}

	static String day(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
	}

	/** Distance in km between two users' last locations, or -1 when either has none. */
	private static double dis(JSONObject me, JSONObject u) throws Exception {
		return me.has("lat") && u.has("lat") ? km(me.getDouble("lat"), me.getDouble("lon"), u) : -1;
	}

	/** Distance in km between a point and a user's last location. */
	static double km(double lat, double lon, JSONObject u) {
		double la1 = Math.toRadians(lat), la2 = Math.toRadians(u.optDouble("lat"));
		double dLa = la2 - la1, dLo = Math.toRadians(u.optDouble("lon") - lon);
		double a = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
		return Math.round(6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 10) / 10.0;
	}
}
