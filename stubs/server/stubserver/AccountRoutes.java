package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServers.Store;

/**
 * The calls the end of a full registration makes after /mbm/user/reg: the photo just uploaded to
 * the file store (/mbm/user/addphoto/{file}, held for review in checkList) and the Weibo account
 * authorized during registration (/mbm/user/addsina/{uid}, which /mbm/user/loginwb then finds).
 * Minimal versions of calls of the photo area.
 */
class AccountRoutes implements Rest.Routes {

	private final Store store;

	AccountRoutes(StubServers servers) {
		this.store = servers.store;
	}

	@Override
	public JSONObject handle(Rest.Call c, JSONObject me) throws Exception {
		if (c.is("/mbm/user/addphoto")) {
			JSONArray check = me.optJSONArray("checkList");
			if (check == null) {
				check = new JSONArray();
				me.put("checkList", check);
			}
			check.put(me.getInt("userID") + "/" + c.seg(3));
			JSONArray photos = me.optJSONArray("photoList");
			return Rest.code(0).put("photoList", photos == null ? new JSONArray() : photos);
		}
		if (c.is("/mbm/user/addsina")) {
			store.weibo.put(c.seg(3), me.getInt("userID"));
			return Rest.code(0);
		}
		return null;
	}
}
