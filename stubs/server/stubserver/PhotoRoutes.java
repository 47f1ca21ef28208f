package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Rest.Call;

/**
 * The replacement server's photo and profile-editing calls: a user's photos (new ones wait under
 * review in "checkList"), the time machine's old photos ("oldPhotos", the newest as "historyImg"),
 * the VIP image, the goddess application, base and member info, and the Weibo binding. Photo names
 * are the file names
 * the app sends ("<bucket>_<n>.jpg"); the files themselves are in the file store under the user's id.
 */
class PhotoRoutes implements Rest.Routes {

	private final StubServers servers;

	PhotoRoutes(StubServers servers) {
		this.servers = servers;
	}

	@Override
	public JSONObject handle(Call c, JSONObject me) throws Exception {
		synchronized (me) {
			return answer(c, me);
		}
	}

	private JSONObject answer(Call c, JSONObject me) throws Exception {
		if (c.is("/mbm/user/addphoto")) {
			list(me, "checkList").put(c.seg(3));
			return Rest.code(0);
		}
		if (c.is("/mbm/user/delphoto")) {
			String name = c.seg(3);
			boolean found = remove(list(me, "checkList"), name) | remove(list(me, "photoList"), name);
			remove(list(me, "photo"), name);
			if (!found) {
				return Rest.code(12);
			}
			list(me, "oldPhotos").put(name);
			me.put("historyImg", name);
			return Rest.code(0);
		}
		if (c.is("/mbm/user/regainphoto")) {
			String name = c.seg(3);
			if (!remove(list(me, "oldPhotos"), name)) {
				return Rest.code(12);
			}
			list(me, "photoList").put(name);
			list(me, "photo").put(name);
			newestOld(me);
			return Rest.code(0);
		}
		if (c.is("/mbm/user/oldphoto")) {
			JSONObject u = servers.store.users.get(Rest.toInt(c.seg(3)));
			if (u == null) {
				return Rest.code(12);
			}
			return Rest.code(0).put("photoList", new JSONArray(list(u, "oldPhotos").toString()));
		}
		if (c.is("/mbm/user/deloldphoto")) {
			for (String name : c.seg(3).split("-")) {
				remove(list(me, "oldPhotos"), name);
			}
			newestOld(me);
			return Rest.code(0);
		}
		if (c.is("/mbm/user/addvipimg")) {
			me.put("vipImg", c.seg(3)).put("vipImgState", 1);
			return Rest.code(0);
		}
		if (c.is("/mbm/user/delvipimg")) {
			if (!c.seg(3).equals(me.optString("vipImg"))) {
				return Rest.code(12);
			}
			me.put("vipImg", "").put("vipImgState", 0);
			return Rest.code(0);
		}
		if (c.is("/mbm/user/upbase/vip")) {
			JSONObject info = me.optJSONObject("userInfo");
			if (info == null) {
				info = new JSONObject();
				me.put("userInfo", info);
			}
			for (String key : new String[] { "car", "edu", "purpose", "sports" }) {
				if (c.q.containsKey(key)) {
					info.put(key, c.q.get(key));
				}
			}
			return Rest.code(0);
		}
		if (c.is("/mbm/user/upbase")) {
			String uname = c.q.get("uname");
			if (uname == null || uname.trim().length() == 0) {
				return Rest.code(1);
			}
			String birthday = c.q.containsKey("birthday") ? c.q.get("birthday") : "";
			me.put("uname", uname).put("birthday", birthday).put("age", Rest.age(birthday))
					.put("height", Rest.toInt(c.q.get("height")));
			if (c.q.containsKey("income")) {
				me.put("income", c.q.get("income"));
			}
			return Rest.code(0);
		}
		if (c.is("/mbm/user/addsina")) {
			me.put("sid", c.seg(3));
			servers.store.weibo.put(c.seg(3), me.getInt("userID"));
			return Rest.code(0);
		}
		if (c.is("/mbm/user/appgoddess")) {
			if (me.optInt("sex") != 2 || !c.seg(4).matches("[^@\\s/]+@[^@\\s/]+\\.[^@\\s/]+")) {
				return Rest.code(1);
			}
			me.put("godImg", c.seg(3)).put("godImgState", 1).put("userType", 1).put("checkEmail", c.seg(4));
			return Rest.code(0);
		}
		return null;
	}

	/** The user's list under the key, made when missing. */
	private static JSONArray list(JSONObject u, String key) throws Exception {
		JSONArray a = u.optJSONArray(key);
		if (a == null) {
			a = new JSONArray();
			u.put(key, a);
		}
		return a;
	}

	private static boolean remove(JSONArray a, String name) {
		for (int i = 0; i < a.length(); i++) {
			if (name.equals(a.optString(i))) {
				a.remove(i);
				return true;
			}
		}
		return false;
	}

	/** The time machine's cover: its newest old photo, or none. */
	private static void newestOld(JSONObject u) throws Exception {
		JSONArray old = list(u, "oldPhotos");
		u.put("historyImg", old.length() == 0 ? "" : old.getString(old.length() - 1));
	}
}
