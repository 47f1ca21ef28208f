/*
 * Holds a user's full profile as getters and setters, and three fields used only on the device:
 * last message, unread count and list selection state. It is Serializable, so it can travel in an
 * Intent or be written to a stream. Tags are kept as an array and turned into a comma-joined
 * string and back by getMarkStr and changeMarkStrToArray, both built on MARK_SEPARATOR.
 */
package com.elnera.mbm.model;

import java.io.Serializable;

/**
 * 用户信息，字段名与服务器返回的json键名一致
 */
public class User implements Serializable {

	/**
	 * Fixed at 1, so serialized data stays readable across builds when fields are only added.
	 * Removing a field or changing its type can still break reading older data.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Used both to join and to split. As a regular expression, "," matches only a literal comma.
	 */
	private static final String MARK_SEPARATOR = ",";

	private int userID; // 用户ID
	private String uname; // 昵称
	private String img; // 头像
	private String email;
	private String pwd;
	private int sex; // 性别 1男 2女
	private int age;
	private int height; // 身高
	private String birthday; // 生日
	private String income; // 收入
	private int power; // 魅力值
	private int userType; // 女神状态 0未申请 1审核中 2已开通
	private int vipType; // vip类型
	private int vip_1EndDays; // vip_1剩余天数
	/**
	 * The two VIP kinds use different units: vip_1 counts the days left, while vip_2 stores an end
	 * time in milliseconds.
	 */
	private long vip_2EndTime; // vip_2结束时间(毫秒)
	private int currency; // 美币
	private int shareCount; // 限量秀数
	private int isChangePwd; // 0 未绑定邮箱
	private int sexual; // 遇见性别筛选 0/1/2
	private int fans; // 粉丝数
	private int isFans;
	private int isFriend;
	private int isForbid; // 是否已屏蔽
	private int isShare;
	private int giftCount; // 收到的礼物数
	private int glamour;
	private int consumeCurrency;
	private String godImg; // 女神照
	private int godImgState; // 1 审核中
	private String vipImg; // vip头像
	private int vipImgState; // 1 审核中
	private String historyImg; // 时光机照片
	private String shareImg; // 限量秀照片
	private String checkEmail;
	private String sid; // 新浪微博id
	private double dis; // 距离
	private String[] mark; // 标签
	private String[] photo;
	private String[] photoList; // 审核通过的照片
	private String[] checkList; // 审核中的照片
	/**
	 * Integer[] rather than int[], so individual elements may be null.
	 */
	private Integer[] gifts; // 收到的礼物
	private long timeNow; // 服务器当前时间(毫秒)
	private long loginTime;
	private int videoCount;
	private int delPhotoCount;
	private UserInfo userInfo; // 扩展信息
	private String keyID;
	private String key;
	private String bucket;
	private String url;
	private String chatKeyID;
	private String chatKey;
	private String chatBucket;
	private String brand;
	private String lastMsg; // 最后一条消息(本地)
	private int unreadCount; // 未读消息数(本地)
	private boolean userState; // 列表中是否选中(本地)

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getIncome() {
		return income;
	}

	public void setIncome(String income) {
		this.income = income;
	}

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public int getVipType() {
		return vipType;
	}

	public void setVipType(int vipType) {
		this.vipType = vipType;
	}

	public int getVip_1EndDays() {
		return vip_1EndDays;
	}

	public void setVip_1EndDays(int vip_1EndDays) {
		this.vip_1EndDays = vip_1EndDays;
	}

	public long getVip_2EndTime() {
		return vip_2EndTime;
	}

	public void setVip_2EndTime(long vip_2EndTime) {
		this.vip_2EndTime = vip_2EndTime;
	}

	public int getCurrency() {
		return currency;
	}

	public void setCurrency(int currency) {
		this.currency = currency;
	}

	public int getShareCount() {
		return shareCount;
	}

	public void setShareCount(int shareCount) {
		this.shareCount = shareCount;
	}

	public int getIsChangePwd() {
		return isChangePwd;
	}

	public void setIsChangePwd(int isChangePwd) {
		this.isChangePwd = isChangePwd;
	}

	public int getSexual() {
		return sexual;
	}

	public void setSexual(int sexual) {
		this.sexual = sexual;
	}

	public int getFans() {
		return fans;
	}

	public void setFans(int fans) {
		this.fans = fans;
	}

	public int getIsFans() {
		return isFans;
	}

	public void setIsFans(int isFans) {
		this.isFans = isFans;
	}

	public int getIsFriend() {
		return isFriend;
	}

	public void setIsFriend(int isFriend) {
		this.isFriend = isFriend;
	}

	public int getIsForbid() {
		return isForbid;
	}

	public void setIsForbid(int isForbid) {
		this.isForbid = isForbid;
	}

	public int getIsShare() {
		return isShare;
	}

	public int getGiftCount() {
		return giftCount;
	}

	public int getGlamour() {
		return glamour;
	}

	public int getConsumeCurrency() {
		return consumeCurrency;
	}

	public String getGodImg() {
		return godImg;
	}

	public void setGodImg(String godImg) {
		this.godImg = godImg;
	}

	public int getGodImgState() {
		return godImgState;
	}

	public void setGodImgState(int godImgState) {
		this.godImgState = godImgState;
	}

	public String getVipImg() {
		return vipImg;
	}

	public void setVipImg(String vipImg) {
		this.vipImg = vipImg;
	}

	public int getVipImgState() {
		return vipImgState;
	}

	public void setVipImgState(int vipImgState) {
		this.vipImgState = vipImgState;
	}

	public String getHistoryImg() {
		return historyImg;
	}

	public String getShareImg() {
		return shareImg;
	}

	public String getCheckEmail() {
		return checkEmail;
	}

	public void setCheckEmail(String checkEmail) {
		this.checkEmail = checkEmail;
	}

	public String getSid() {
		return sid;
	}

	public double getDis() {
		return dis;
	}

	public void setDis(double dis) {
		this.dis = dis;
	}

	public String[] getMark() {
		// Never returns null: a null field gives a new empty array, and the stored field itself
		// stays null. A non-null array is returned as stored, so changes to it by the caller
		// change this user.
		return mark == null ? new String[0] : mark;
	}

	public void setMark(String[] mark) {
		this.mark = mark;
	}

	/**
	 * 标签以逗号连接，存入数据库的mark列
	 */
	public String getMarkStr() {
		StringBuilder markStr = new StringBuilder();
		// ["a","b","c"] gives "a,b,c", and no tags gives "".
		for (String markName : getMark()) {
			if (markStr.length() > 0)
				markStr.append(MARK_SEPARATOR);
			markStr.append(markName);
		}
		return markStr.toString();
	}

	/**
	 * 把数据库中的标签字符串拆成数组，与getMarkStr相对
	 */
	public String[] changeMarkStrToArray(String markStr) {
		// This is not an exact inverse of getMarkStr. "" splits into [""], one empty tag, not an
		// empty array, and trailing empty pieces are dropped, so "a,," gives ["a"]. A null
		// argument throws NullPointerException. The method reads no field of this user.
		return markStr.split(MARK_SEPARATOR);
	}

	/**
	 * Unlike getMark, these array getters return the stored field as it is, which may be null.
	 */
	public String[] getPhoto() {
		return photo;
	}

	public String[] getPhotoList() {
		return photoList;
	}

	public String[] getCheckList() {
		return checkList;
	}

	public Integer[] getGifts() {
		return gifts;
	}

	public long getTimeNow() {
		return timeNow;
	}

	public long getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}

	public int getVideoCount() {
		return videoCount;
	}

	public int getDelPhotoCount() {
		return delPhotoCount;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public String getKeyID() {
		return keyID;
	}

	public String getKey() {
		return key;
	}

	public String getBucket() {
		return bucket;
	}

	public String getUrl() {
		return url;
	}

	public String getChatKeyID() {
		return chatKeyID;
	}

	public String getChatKey() {
		return chatKey;
	}

	public String getChatBucket() {
		return chatBucket;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getLastMsg() {
		return lastMsg;
	}

	public void setLastMsg(String lastMsg) {
		this.lastMsg = lastMsg;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public boolean isUserState() {
		return userState;
	}

	public void setUserState(boolean userState) {
		this.userState = userState;
	}

}
