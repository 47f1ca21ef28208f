package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.Rest.Call;
import stubserver.StubServers.Store;

/**
 * The replacement server's paid services and gifts: /mbm/vip/goods, orderandroid, info,
 * exchangeinfo, exchange, the order's validate and recharge-card URLs, /mbm/gift/addgift and
 * /mbm/gift/usergifttype. Nothing is credited without a payment seen to succeed: an order is
 * credited once, only when the validate call reports the trade a success for the order's own price,
 * signed with the pay service's key;
 * the phone-card channel can check no card here and refuses every one (result 82009).
 */
class PayRoutes implements Rest.Routes {

	/** Gift records a page of /mbm/gift/usergifttype holds. */
	static final int PAGE = 20;
	/** Result code the card channel gives for a card it cannot take (PayCardFragment: 卡号密码加解密失败). */
	static final int CARD_REFUSED = 82009, ORDER_BAD = 11111, PRICE_BAD = 10014;

	private static final String BASE = "http://user.server.example:" + StubServers.REST_PORT + "/mbm/vip/";
	/** The pay service's public key (X.509, Base64); it signs its results SHA1withRSA. */
	private static final String PAY_SERVICE_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDfQPze4oAeyWKPNZridBOP8ym1ueCCrPKNy2Szi26F7qzEqdjTWxWFVJIXK4zOQeRE1Ok/JX9/MYpEe6rarF0vWDRB49Y7XPf0cmKJqjmXfXe0vtc9QSuOmEt/pqRSCKRPlfZjLtf6SvEzeL+yHpox8ReYDbYOflRE3v28Sl1HKQIDAQAB";

	private final StubServers servers;
	private final Store store;
	/** The goods on sale, by pid: each with what it gives ("days" of VIP or "coins"). */
	private final Map<String, JSONObject> goods = new java.util.LinkedHashMap<String, JSONObject>();
	/** The coin exchanges: type → cost, VIP kind and days. */
	private final Map<Integer, int[]> exchanges = new java.util.LinkedHashMap<Integer, int[]>();
	private final Map<Integer, String> exchangeNames = new ConcurrentHashMap<Integer, String>();
	/** Orders by id: {orderID, userID, pid, price, paid}. */
	private final Map<String, JSONObject> orders = new ConcurrentHashMap<String, JSONObject>();
	/** Each user's month of the last coin exchange, "yyyy-MM". */
	private final Map<Integer, String> exchangeMonths = new ConcurrentHashMap<Integer, String>();
	/** Every gift given: {fromUserID, toUserID, giftID, createTime}, oldest first. */
	private final List<JSONObject> gifts = new CopyOnWriteArrayList<JSONObject>();
	private final AtomicInteger nextOrder = new AtomicInteger(1);

	PayRoutes(StubServers servers) {
		this.servers = servers;
		this.store = servers.store;
		try {
			good("1001", "特权会员1个月", 10, "查看谁关注了我，收藏更多用户", "", 1, 0).put("days", 30);
			good("1002", "特权会员3个月", 25, "查看谁关注了我，收藏更多用户", "8.3折", 1, 0).put("days", 90);
			good("2001", "超级会员1个月", 30, "特权会员的全部特权，VIP标识，专属照片", "", 2, 0).put("days", 30);
			good("2002", "超级会员6个月", 150, "特权会员的全部特权，VIP标识，专属照片", "8.3折", 2, 1).put("days", 180);
			good("3001", "1000美币", 10, "", "", 3, 0).put("coins", 1000);
			good("3002", "3500美币", 30, "多送500美币", "8.6折", 3, 1).put("coins", 3500);
			good("3003", "首充礼包1200美币", 6, "仅限首次购买", "5折", 3, 2).put("coins", 1200);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		exchanges.put(1, new int[] { 300, 1, 30 });
		exchangeNames.put(1, "300美币兑换特权会员1个月");
		exchanges.put(2, new int[] { 900, 2, 30 });
		exchangeNames.put(2, "900美币兑换超级会员1个月");
	}

	private JSONObject good(String pid, String pname, float price, String des, String discountDes, int type,
			int ishot) throws Exception {
		JSONObject g = new JSONObject().put("pid", pid).put("pname", pname).put("price", price).put("des", des)
				.put("discountDes", discountDes).put("type", type).put("ishot", ishot);
		goods.put(pid, g);
		return g;
	}

	@Override
	public JSONObject handle(Call c, JSONObject me) throws Exception {
		int uid = c.uid;
		if (c.is("/mbm/vip/goods")) {
			JSONArray list = new JSONArray();
			for (JSONObject g : goods.values()) {
				// the first-purchase gift bag is offered until the user's first paid order
				if (g.getInt("ishot") == 2 && hasPaid(uid)) {
					continue;
				}
				JSONObject copy = new JSONObject(g.toString());
				copy.remove("days");
				copy.remove("coins");
				list.put(copy);
			}
			return Rest.code(0).put("goods", list);
		}
		if (c.is("/mbm/vip/orderandroid")) {
			JSONObject g = goods.get(c.seg(3));
			if (g == null) {
				return Rest.code(1);
			}
			String orderID = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + nextOrder.getAndIncrement();
			orders.put(orderID, new JSONObject().put("orderID", orderID).put("userID", uid).put("pid", c.seg(3))
					.put("price", g.getDouble("price")).put("paid", false));
			return Rest.code(0).put("callback", BASE).put("orderID", orderID).put("signdata", sign(orderID + g))
					.put("validateurl", BASE + "validate").put("rechargeCardUrl", BASE + "rechargecard");
		}
		if (c.is("/mbm/vip/validate")) {
			return validate(uid, c.q.get("content"), c.q.get("sign"));
		}
		if (c.is("/mbm/vip/rechargecard")) {
			JSONObject o = orders.get(String.valueOf(c.q.get("orderId")));
			if (o == null || o.getInt("userID") != uid || !String.valueOf(c.q.get("channel")).matches("[123]")) {
				return Rest.code(1).put("result", ORDER_BAD);
			}
			if (Rest.toInt(c.q.get("price")) < o.getDouble("price")) {
				return Rest.code(1).put("result", PRICE_BAD);
			}
			return Rest.code(1).put("result", CARD_REFUSED);
		}
		if (c.is("/mbm/vip/info")) {
			return Rest.code(0).put("vip", vipInfo(me));
		}
		if (c.is("/mbm/vip/exchangeinfo")) {
			JSONArray list = new JSONArray();
			for (Map.Entry<Integer, int[]> e : exchanges.entrySet()) {
				int[] x = e.getValue();
				list.put(new JSONObject().put("type", e.getKey()).put("name", exchangeNames.get(e.getKey()))
						.put("content", "确定花" + x[0] + "美币兑换" + (x[1] == 2 ? "超级" : "特权") + "会员" + x[2] + "天吗？"));
			}
			return Rest.code(0).put("exchanges", list);
		}
		if (c.is("/mbm/vip/exchange")) {
			int[] x = exchanges.get(Rest.toInt(c.seg(3)));
			if (x == null) {
				return Rest.code(1);
			}
			String month = new SimpleDateFormat("yyyy-MM").format(new Date());
			synchronized (me) {
				if (me.optInt("currency") < x[0]) {
					return Rest.code(25);
				}
				if (month.equals(exchangeMonths.get(uid))) {
					return Rest.code(43);
				}
				me.put("currency", me.optInt("currency") - x[0]).put("consumeCurrency", me.optInt("consumeCurrency") + x[0]);
				addVip(me, x[1], x[2]);
				exchangeMonths.put(uid, month);
			}
			return Rest.code(0).put("delCurrency", x[0]);
		}
		if (c.is("/mbm/gift/addgift")) {
			return addGift(me, Rest.toInt(c.seg(3)), Rest.toInt(c.seg(4)));
		}
		if (c.is("/mbm/gift/usergifttype")) {
			if (!store.users.containsKey(Rest.toInt(c.seg(3)))) {
				return Rest.code(12);
			}
			return userGifts(Rest.toInt(c.seg(3)), Rest.toInt(c.seg(4)), Math.max(Rest.toInt(c.seg(5)), 1));
		}
		return null;
	}

	/**
	 * The pay app's report of a trade: credited once, for an open order of this user paid in full,
	 * when the pay service signed it.
	 */
	private JSONObject validate(int uid, String content, String sign) throws Exception {
		Map<String, String> trade = pairs(content);
		JSONObject o = orders.get(String.valueOf(trade.get("out_trade_no")));
		if (o == null || o.getInt("userID") != uid || !paySigned(content, sign)
				|| !"true".equals(trade.get("success"))) {
			return Rest.code(1);
		}
		double fee;
		try {
			fee = Double.parseDouble(trade.get("total_fee"));
		} catch (Exception e) {
			return Rest.code(1);
		}
		JSONObject me = store.users.get(uid);
		synchronized (o) {
			if (o.getBoolean("paid") || fee < o.getDouble("price")) {
				return Rest.code(1);
			}
			o.put("paid", true);
		}
		JSONObject g = goods.get(o.getString("pid"));
		synchronized (me) {
			if (g.has("coins")) {
				me.put("currency", me.optInt("currency") + g.getInt("coins"));
			} else {
				addVip(me, g.getInt("type"), g.getInt("days"));
			}
		}
		return Rest.code(0);
	}

	private boolean hasPaid(int uid) throws Exception {
		for (JSONObject o : orders.values()) {
			if (o.getInt("userID") == uid && o.getBoolean("paid")) {
				return true;
			}
		}
		return false;
	}

	/** Adds days of VIP 1 (days left) or VIP 2 (an end time); a running VIP 2 stays the user's type. */
	private static void addVip(JSONObject u, int kind, int days) throws Exception {
		long now = System.currentTimeMillis();
		if (kind == 2) {
			long end = Math.max(u.optLong("vip_2EndTime"), now) + days * 24L * 3600 * 1000;
			u.put("vip_2EndTime", end).put("vipType", 2);
		} else {
			u.put("vip_1EndDays", u.optInt("vip_1EndDays") + days);
			if (u.optLong("vip_2EndTime") <= now) {
				u.put("vipType", 1);
			}
		}
	}

	private static JSONObject vipInfo(JSONObject u) throws Exception {
		long now = System.currentTimeMillis();
		return new JSONObject().put("currency", u.optInt("currency")).put("vipType", u.optInt("vipType"))
				.put("vip_1", u.optInt("vip_1EndDays") > 0 ? 1 : 0).put("vip_1BuyTime", 0L)
				.put("vip_1EndDays", u.optInt("vip_1EndDays")).put("vip_2", u.optLong("vip_2EndTime") > now ? 1 : 0)
				.put("vip_2StartTime", 0L).put("vip_2EndTime", u.optLong("vip_2EndTime"))
				.put("mark", u.has("mark") ? u.get("mark") : new JSONArray());
	}

	private JSONObject addGift(JSONObject me, int to, int giftID) throws Exception {
		JSONObject gift = null;
		for (int i = 0; i < store.gifts.length(); i++) {
			JSONObject g = store.gifts.getJSONObject(i);
			if (g.getInt("giftID") == giftID && g.optInt("status") == 1) {
				gift = g;
			}
		}
		JSONObject target = store.users.get(to);
		if (gift == null || target == null) {
			return Rest.code(1);
		}
		int price = gift.getInt("exchange");
		int from = me.getInt("userID");
		synchronized (me) {
			if (me.optInt("currency") < price) {
				return Rest.code(25);
			}
			me.put("currency", me.optInt("currency") - price).put("consumeCurrency", me.optInt("consumeCurrency") + price);
		}
		synchronized (target) {
			target.put("giftCount", target.optInt("giftCount") + 1).put("glamour",
					target.optInt("glamour") + gift.optInt("glamour"));
			// the profile's gift strip: each gift received, the latest first
			JSONArray old = target.optJSONArray("gifts"), ids = new JSONArray().put(giftID);
			for (int i = 0; old != null && i < old.length(); i++) {
				if (old.getInt(i) != giftID) {
					ids.put(old.getInt(i));
				}
			}
			target.put("gifts", ids);
		}
		gifts.add(new JSONObject().put("fromUserID", from).put("toUserID", to).put("giftID", giftID)
				.put("createTime", System.currentTimeMillis()));
		servers.chat().deliver(from, to, 11, "亲，我刚送了一份礼物给您，希望你喜欢哟！@@" + giftID);
		return Rest.code(0).put("consumeCurrency", price);
	}

	/** A user's gifts: type 1 each gift, the latest first; type 2 one row a gift kind with its count. */
	private JSONObject userGifts(int uid, int type, int page) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		Map<Integer, JSONObject> byGift = new java.util.LinkedHashMap<Integer, JSONObject>();
		for (int i = gifts.size() - 1; i >= 0; i--) {
			JSONObject g = gifts.get(i);
			if (g.getInt("toUserID") != uid) {
				continue;
			}
			if (type == 2) {
				JSONObject row = byGift.get(g.getInt("giftID"));
				if (row == null) {
					row = new JSONObject().put("fromUserID", g.getInt("fromUserID")).put("giftID", g.getInt("giftID"))
							.put("createTime", g.getLong("createTime")).put("count", 0);
					byGift.put(g.getInt("giftID"), row);
					rows.add(row);
				}
				row.put("count", row.getInt("count") + 1);
			} else {
				rows.add(new JSONObject(g.toString()).put("count", 1));
			}
		}
		return Rest.code(0).put("maps", new JSONArray(Rest.page(rows, page, PAGE)));
	}

	/** The pay app's result text: key="value" pairs joined by &. */
	private static Map<String, String> pairs(String content) {
		Map<String, String> m = new java.util.HashMap<String, String>();
		if (content == null) {
			return m;
		}
		for (String pair : content.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				m.put(pair.substring(0, eq), pair.substring(eq + 1).replace("\"", ""));
			}
		}
		return m;
	}

	/** Whether the pay service's key signed the text: sign is the Base64 SHA1withRSA signature. */
	private static boolean paySigned(String text, String sign) {
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.getDecoder().decode(PAY_SERVICE_KEY))));
			s.update(text.getBytes("UTF-8"));
			return s.verify(Base64.getDecoder().decode(sign));
		} catch (Exception e) {
			return false;
		}
	}

	/** The order's signature the app hands to the pay app (this server's own digest of the order). */
	private static String sign(String text) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(d);
	}
}
