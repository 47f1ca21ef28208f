/*
 * One chat message, matching a row of the messages table, that can be passed between Android
 * components as a Parcelable. A Parcel carries no field names, so writeToParcel and
 * createFromParcel must write and read every field in the same order and with the same types. A
 * new field has to be added at the same place in both.
 */
package com.elnera.mbm.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 聊天消息，对应数据库messages表
 */
public class MessageInfo implements Parcelable {

	private int id;
	private String userid;
	private String toUserId; // 聊天对象的用户ID
	private String msg;
	private String date;
	private String from; // IN 收到 / OUT 发出
	private int msgType;
	private int msgID;
	private String mark;
	private int sendFileState;
	private int sendState; // 0 成功 1 失败
	private int state;
	private String uniqueid;
	private int isread;
	private int progress; // 文件上传进度
	/**
	 * Declared as LinkedList; after a trip through a Parcel, a new LinkedList is built from the
	 * list read back.
	 */
	private LinkedList<Map<String, String>> dynamicMessages; // 动态消息

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getToUserId() {
		return toUserId;
	}

	public void setToUserId(String toUserId) {
		this.toUserId = toUserId;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getMsgID() {
		return msgID;
	}

	public void setMsgID(int msgID) {
		this.msgID = msgID;
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public int getSendFileState() {
		return sendFileState;
	}

	public void setSendFileState(int sendFileState) {
		this.sendFileState = sendFileState;
	}

	public int getSendState() {
		return sendState;
	}

	public void setSendState(int sendState) {
		this.sendState = sendState;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getUniqueid() {
		return uniqueid;
	}

	public void setUniqueid(String uniqueid) {
		this.uniqueid = uniqueid;
	}

	public int getIsread() {
		return isread;
	}

	public void setIsread(int isread) {
		this.isread = isread;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public LinkedList<Map<String, String>> getDynamicMessages() {
		return dynamicMessages;
	}

	public void setDynamicMessages(LinkedList<Map<String, String>> dynamicMessages) {
		this.dynamicMessages = dynamicMessages;
	}

	@Override
	public int describeContents() {
		// The contents hold no file descriptors, so no flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here is: int id; strings userid, toUserId, msg, date, from; ints msgType,
		// msgID; string mark; ints sendFileState, sendState, state; string uniqueid; ints isread,
		// progress; then the list. createFromParcel reads in exactly this order.
		dest.writeInt(id);
		dest.writeString(userid);
		dest.writeString(toUserId);
		dest.writeString(msg);
		dest.writeString(date);
		dest.writeString(from);
		dest.writeInt(msgType);
		dest.writeInt(msgID);
		dest.writeString(mark);
		dest.writeInt(sendFileState);
		dest.writeInt(sendState);
		dest.writeInt(state);
		dest.writeString(uniqueid);
		dest.writeInt(isread);
		dest.writeInt(progress);
		// writeValue tags the value with its type, so null is written as null, and a list of
		// String maps is written as a list of maps.
		dest.writeValue(dynamicMessages);
	}

	public static final Parcelable.Creator<MessageInfo> CREATOR = new Creator<MessageInfo>() {

		@Override
		public MessageInfo[] newArray(int size) {
			return new MessageInfo[size];
		}

		@SuppressWarnings("unchecked")
		@Override
		public MessageInfo createFromParcel(Parcel source) {
			// The creator is nested inside the class, so it can assign the private fields
			// directly.
			MessageInfo messageInfo = new MessageInfo();
			messageInfo.id = source.readInt();
			messageInfo.userid = source.readString();
			messageInfo.toUserId = source.readString();
			messageInfo.msg = source.readString();
			messageInfo.date = source.readString();
			messageInfo.from = source.readString();
			messageInfo.msgType = source.readInt();
			messageInfo.msgID = source.readInt();
			messageInfo.mark = source.readString();
			messageInfo.sendFileState = source.readInt();
			messageInfo.sendState = source.readInt();
			messageInfo.state = source.readInt();
			messageInfo.uniqueid = source.readString();
			messageInfo.isread = source.readInt();
			messageInfo.progress = source.readInt();
			// The cast is unchecked. readValue is not bound to return the LinkedList type that was
			// written, so the elements are copied into a new LinkedList.
			List<Map<String, String>> list = (List<Map<String, String>>) source.readValue(MessageInfo.class.getClassLoader());
			// A null that was written comes back as null, so getDynamicMessages can still return
			// null after the trip.
			if (list != null)
				messageInfo.dynamicMessages = new LinkedList<Map<String, String>>(list);
			return messageInfo;
		}
	};
}
