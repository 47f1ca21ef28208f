/*
 * Pairs the JSON string sent over the socket with its chat message, which stays null when the
 * string has no message.
 */
package com.elnera.mbm.model;

/**
 * 通过socket发送的消息
 */
public class ChatMsg {

	private String jsonMsg; // 发送的json串
	private MessageInfo msg; // 对应的消息，可为空

	public String getJsonMsg() {
		return jsonMsg;
	}

	public void setJsonMsg(String jsonMsg) {
		this.jsonMsg = jsonMsg;
	}

	public MessageInfo getMsg() {
		return msg;
	}

	public void setMsg(MessageInfo msg) {
		this.msg = msg;
	}
}
