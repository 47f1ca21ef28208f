/*
 * Singleton that converts chat messages arriving as JSON (online, offline or mass-sent) into
 * MessageInfo objects, and stores or queries them through MessageInfoDao, mostly by direct
 * delegation. setMessageInfo is the shared parser for single messages. The online path passes type
 * 2 and the offline path passes 103, which decides where the peer id and msgID come from. The
 * dispose methods and insertMsgInLocal build notice or outgoing messages themselves, stamp them
 * with the shared date format and insert them at once. Every builder reads the current user from
 * MbmApplication, so a user must be set there before they are called.
 */
package com.elnera.mbm.service;

import android.content.Context;
import android.util.Log;

import com.elnera.mbm.R;
import com.elnera.mbm.dao.MessageInfoDao;
import com.elnera.mbm.data.Constant;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.MessageInfo;
import com.elnera.mbm.model.User;
import com.elnera.mbm.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 信息服务类
 */
public class MessageInfoService {

	private static MessageInfoService messageInfoService;
	private MessageInfoDao messageInfoDao;
	/**
	 * Every date string written by this class goes through this one yyyy-MM-dd HH:mm:ss pattern,
	 * so stored dates in the same zone sort chronologically as plain text.
	 */
	private SimpleDateFormat sdf;
	private Context context;

	private MessageInfoService() {
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		context = MbmApplication.getInstance().getApplicationContext();
		messageInfoDao = MessageInfoDao.getInstance(context);
	}

	/**
	 * The instance is created on the first call; the constructor takes MbmApplication's context,
	 * so the application must already be initialised.
	 */
	public static MessageInfoService getInstance() {
		if (messageInfoService == null) {
			messageInfoService = new MessageInfoService();
		}
		return messageInfoService;
	}

	public boolean insertMsg(MessageInfo msg) {
		return messageInfoDao.insertMsg(msg);
	}

	public boolean updateOnlineNoticeMsg(MessageInfo msg) {
		return messageInfoDao.updateOnlineNoticeMsg(msg);
	}

	public boolean saveMsgList(List<MessageInfo> messageList) {
		return messageInfoDao.saveMsgList(messageList);
	}

	public void updateSendFileState(String msg, String touserID, String sendFileState) {
		messageInfoDao.updateSendFileState(msg, touserID, sendFileState);
	}

	public int getSendFileState(String msg, String toUserID) {
		return messageInfoDao.getSendFileState(msg, toUserID);
	}

	public void updateIsReadState(String toUserID) {
		messageInfoDao.updateIsReadState(toUserID);
	}

	public void updateState(String toUserID) {
		messageInfoDao.updateState(toUserID);
	}

	public void updateSendState(String uniqueid, String sendState) {
		messageInfoDao.updateSendState(uniqueid, sendState);
	}

	public void delMsgByToUserIDAndType(String toUserID, String msgID) {
		messageInfoDao.delMsgByToUserIDAndType(toUserID, msgID);
	}

	public void delMsgByID(String id) {
		messageInfoDao.delMsgByID(id);
	}

	public void delMsgByUserList(List<Integer> delUserList) {
		messageInfoDao.delMsgByUserList(delUserList);
	}

	public ArrayList<MessageInfo> getMsgAll(Integer start, Integer result, String toUserID) {
		return messageInfoDao.getMsgAll(start, result, toUserID);
	}

	public String getUserGroupByLoginID(Integer start, Integer result) {
		return messageInfoDao.getUserGroupByLoginID(start, result);
	}

	public int getMsgByPay(String toUserID, String msgID) {
		return messageInfoDao.getMsgByPay(toUserID, msgID);
	}

	public MessageInfo getLastMsgByToUserID(String toUserID) {
		return messageInfoDao.getLastMsgByToUserID(toUserID);
	}

	public int getStateByToUserID(String toUserID) {
		return messageInfoDao.getStateByToUserID(toUserID);
	}

	public int countUnReadMsgByToUserID(String toUserID) {
		return messageInfoDao.countUnReadMsgByToUserID(toUserID);
	}

	public int countUnReadMsg() {
		return messageInfoDao.countUnReadMsg();
	}

	/**
	 * 在线用户接受到的在线信息 同步
	 * 
	 * @param jsonString
	 * @return MessageInfo
	 */
	public MessageInfo getOnlineMessageList(String jsonString) {
		// This stays null only when the text is not valid JSON; field errors are caught inside
		// setMessageInfo, which still yields a partly filled message.
		MessageInfo message = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			message = setMessageInfo(jsonObject, 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}

	/**
	 * 在线用户接受群发信息
	 * 
	 * @param jsonString
	 * @return MessageInfo
	 */
	public MessageInfo getOnlineMassMessage(String jsonString) {
		// This is null only when the text itself fails to parse; setMassMessageInfo swallows its
		// own field errors.
		MessageInfo massMessage = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			massMessage = setMassMessageInfo(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return massMessage;
	}

	/***
	 * 解析离线信息 转换成messageinfo
	 * 
	 * @param jsonString
	 * @return ArrayList<MessageInfo>
	 */
	public ArrayList<MessageInfo> getOfflineMessageList(String jsonString) {
		// The result is null when the outer JSON or its "data" value fails to parse. If an element
		// partway through is not an object, the entries read so far are returned; for example, a
		// data array of three items whose second is a string gives a list of one.
		ArrayList<MessageInfo> msgList = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			msgList = new ArrayList<MessageInfo>();
			String msgSJson = jsonObject.getString("data");
			JSONArray jsonArray = new JSONArray(msgSJson);
			int siz = jsonArray.length();
			for (int i = 0; i < siz; i++) {
				JSONObject jsonObject1 = jsonArray.getJSONObject(i);
				// 103 selects the offline branch of setMessageInfo, so the peer comes from
				// "fromUserID" and every entry gets msgID 103.
				MessageInfo message = setMessageInfo(jsonObject1, 103);
				msgList.add(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return msgList;
	}

	/***
	 * 对方聊天数已限制
	 * 
	 * @param msg
	 * @return MessageInfo
	 */
	public MessageInfo disposeAstrictUserData(String msg) {
		// On any failure the method returns null, but a deletion already performed below is not
		// undone.
		MessageInfo message = new MessageInfo();
		User user = MbmApplication.getInstance().getUser_2();
		try {
			JSONObject jsonObject = new JSONObject(msg);
			long waitTime = jsonObject.getLong("waitTime");
			int userid = jsonObject.getInt("userID");
			long timeNow = jsonObject.getLong("timeNow");
			int msgID = jsonObject.getInt("msgID");
			// waitTime is turned into readable remaining time for the notice text, and it is also
			// kept raw in the mark field.
			String result = TimeUtil.countSurplusTime(waitTime);
			String msgs = "对方聊天数已限制,预计解除限制剩余时间:" + result + "支付美币解除此限制";
			// Clears the messages stored for this peer under "107" before the new notice is
			// inserted; the call goes through the static singleton field.
			messageInfoService.delMsgByToUserIDAndType(String.valueOf(userid), "107");
			message.setUserid(String.valueOf(user.getUserID()));
			message.setToUserId(String.valueOf(userid));
			message.setFrom("IN");
			message.setMsg(msgs);
			message.setMsgID(msgID);
			message.setMsgType(1);
			// The notice is dated with the supplied timeNow rather than the device clock, while
			// uniqueid uses the device clock.
			message.setDate(sdf.format(new Date(timeNow)));
			message.setMark(String.valueOf(waitTime));
			message.setState(1);
			message.setIsread(0);
			message.setSendFileState(0);
			message.setUniqueid(String.valueOf(System.currentTimeMillis()));
			messageInfoService.insertMsg(message);
		} catch (Exception e) {
			e.printStackTrace();
			message = null;
		}
		return message;
	}

	/**
	 * 开放发送图片后给用户插入一条提示信息
	 * 
	 * @param msg
	 * @return MessageInfo
	 */
	public MessageInfo disposeOpenSendPic(String msg) {
		MessageInfo message = new MessageInfo();
		User user = MbmApplication.getInstance().getUser_2();
		try {
			JSONObject jsonObject = new JSONObject(msg);
			int userid = jsonObject.getInt("userID");
			int msgID = jsonObject.getInt("msgID");
			// This follows the same pattern as the limit notice: earlier "110" entries for this
			// peer are removed, then a fresh notice is inserted whose text comes from string
			// resources.
			messageInfoService.delMsgByToUserIDAndType(String.valueOf(userid), "110");
			message.setUserid(String.valueOf(user.getUserID()));
			message.setToUserId(String.valueOf(userid));
			message.setFrom("IN");
			message.setMsg(context.getString(R.string.msg_send_pix_desc));
			message.setMsgID(msgID);
			message.setMsgType(1);
			// This is device time shifted by the application's interval time; for example,
			// 1,000,000 ms plus an interval of -2,000 gives 998,000 ms. The long is formatted
			// directly as milliseconds.
			long times = System.currentTimeMillis() + MbmApplication.getInstance().getIntervalTime();
			message.setDate(sdf.format(times));
			message.setMark(null);
			message.setState(1);
			message.setIsread(0);
			message.setSendFileState(0);
			message.setUniqueid(String.valueOf(System.currentTimeMillis()));
			messageInfoService.insertMsg(message);
		} catch (Exception e) {
			e.printStackTrace();
			message = null;
		}
		return message;
	}

	/***
	 * JsonObject 转成 MessageInfo
	 * 
	 * @param jsonObject
	 * @param types
	 * @return MessageInfo
	 */
	public MessageInfo setMessageInfo(JSONObject jsonObject, int types) {
		MessageInfo message = new MessageInfo();
		User user = MbmApplication.getInstance().getUser_2();

		String toUserID;
		int msgID;
		try {
			// Type 2 reads the peer from "userID" and the message id from the JSON. Any other
			// value reads the peer from "fromUserID" and forces msgID to 103, whatever the JSON
			// holds.
			if (2 == types) {
				toUserID = jsonObject.getString("userID");
				msgID = jsonObject.getInt("msgID");
			} else {
				toUserID = jsonObject.getString("fromUserID");
				msgID = 103;
			}
			int type = jsonObject.getInt("type");
			String msg = jsonObject.getString("msg");
			long time = jsonObject.getLong("time");
			// Incoming messages are marked IN, state 1 and unread. The send time also serves as
			// uniqueid, so two messages with the same time get the same id.
			message.setUserid(String.valueOf(user.getUserID()));
			message.setToUserId(toUserID);
			message.setFrom("IN");
			message.setMsg(msg);
			message.setMsgID(msgID);
			message.setMsgType(type);
			message.setDate(sdf.format(new Date(time)));
			message.setState(1);
			message.setIsread(0);
			message.setMark(null);
			message.setSendFileState(0);
			message.setUniqueid(String.valueOf(time));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}

	/***
	 * 群发jsonobject 转成messageinfo类
	 * 
	 * @param jsonObject
	 * @return
	 */
	public MessageInfo setMassMessageInfo(JSONObject jsonObject) {
		// Only the user id, a type taken from "msgID" and the list of msg/key pairs are filled;
		// the result is not stored here.
		MessageInfo messageInfo = new MessageInfo();
		User user = MbmApplication.getInstance().getUser_2();
		LinkedList<Map<String, String>> messages = new LinkedList<Map<String, String>>();
		try {
			messageInfo.setUserid(String.valueOf(user.getUserID()));
			messageInfo.setMsgType(jsonObject.getInt("msgID"));
			// The "msg" field is itself a JSON array in text form; each element must be an object
			// carrying both "msg" and "key" strings.
			JSONArray jsonArray = new JSONArray(jsonObject.getString("msg"));
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = (JSONObject) jsonArray.get(i);
				Map<String, String> message = new HashMap<String, String>();
				message.put("msg", object.getString("msg"));
				message.put("key", object.getString("key"));
				messages.add(message);
			}
			messageInfo.setDynamicMessages(messages);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return messageInfo;
	}

	/***
	 * 插入本地消息
	 * 
	 * @param msg
	 * @param toUserID
	 * @param type
	 * @param sendFileState
	 * @return MessageInfo
	 */
	public MessageInfo insertMsgInLocal(String msg, String toUserID, int type, int sendFileState) {
		MessageInfo messages = null;
		User user = MbmApplication.getInstance().getUser_2();
		try {
			// Outgoing messages are dated by device time plus the application's interval time,
			// while uniqueid is the unshifted device time.
			long times = System.currentTimeMillis() + MbmApplication.getInstance().getIntervalTime();
			Log.i("msg", "insert=msg:" + msg + " time:" + sdf.format(new Date(times)) + " intervalTime="
					+ MbmApplication.getInstance().getIntervalTime());
			messages = new MessageInfo();
			messages.setUserid(String.valueOf(user.getUserID()));
			messages.setToUserId(toUserID);
			// The message is marked OUT with state 0 and already read, and msgID is fixed at 2.
			messages.setFrom("OUT");
			messages.setMsg(msg);
			messages.setMsgID(2);
			messages.setMsgType(type);
			messages.setMark(null);
			messages.setDate(sdf.format(new Date(times)));
			messages.setState(0);
			messages.setIsread(1);
			messages.setSendFileState(sendFileState);
			messages.setUniqueid(String.valueOf(System.currentTimeMillis()));
			// Records false for this peer in the shared Constant.MSG_READ map. The insert result
			// below is ignored, so the returned message does not prove it was stored.
			Constant.MSG_READ.put(toUserID, false);
			messageInfoService.insertMsg(messages);
		} catch (Exception e) {
			// If the failure comes after construction, the partly filled message is still
			// returned; the result is null only if the failure comes before the message is
			// created.
			e.printStackTrace();
		}
		return messages;
	}

}
