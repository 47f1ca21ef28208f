package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Private videos ("专属秀"): /mbm/share/sendvideo/{toId}/{img}/{video} and
 * /mbm/share/queryvideo/{userId}/{page}. A man pays 100 coins from his "currency" for each video
 * (25 = too few); a woman sends for free, but only to her fans (52); nobody sends to himself (51).
 * The recipient gets the video as a type-12 chat message "text@@img@@video".
 */
class VideoRoutes implements Rest.Routes {

	static final int PRICE = 100, PAGE_SIZE = 20;

	private final StubServers servers;
	/** Every video sent, oldest first: {video,img,fromUserID,toUserID,createTime}. */
	final List<JSONObject> videos = new CopyOnWriteArrayList<JSONObject>();

	VideoRoutes(StubServers servers) {
		this.servers = servers;
	}

	@Override
	public JSONObject handle(Rest.Call c, JSONObject me) throws Exception {
		if (c.is("/mbm/share/sendvideo")) {
			return send(me, Rest.toInt(c.seg(3)), c.seg(4), c.seg(5));
		}
		if (c.is("/mbm/share/queryvideo")) {
			int userID = Rest.toInt(c.seg(3));
			List<JSONObject> mine = new ArrayList<JSONObject>();
			for (JSONObject v : videos) {
				if (v.getInt("toUserID") == userID) {
					mine.add(0, v);
				}
			}
			return Rest.code(0).put("videos", new JSONArray(Rest.page(mine, Rest.toInt(c.seg(4)), PAGE_SIZE)));
		}
		return null;
	}

	private JSONObject send(JSONObject me, int to, String img, String video) throws Exception {
		int from = me.getInt("userID");
		JSONObject recipient = servers.store.users.get(to);
		if (to == from) {
			return Rest.code(51);
		}
		if (recipient == null || img.length() == 0 || video.length() == 0) {
			return Rest.code(1);
		}
		int price = 0;
		synchronized (me) {
			if (me.optInt("sex") == 1) {
				if (me.optInt("currency") < PRICE) {
					return Rest.code(25);
				}
				price = PRICE;
				me.put("currency", me.optInt("currency") - PRICE);
			} else if (!UserRoutes.set(servers.store.follows, to).contains(from)) {
				return Rest.code(52);
			}
		}
		videos.add(new JSONObject().put("video", video).put("img", img).put("fromUserID", from).put("toUserID", to)
				.put("createTime", System.currentTimeMillis()));
		servers.chat().deliver(from, to, 12, "我给你发了一段专属秀@@" + img + "@@" + video);
		return Rest.code(0).put("delCurrency", price);
	}
}
