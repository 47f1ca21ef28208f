/*
 * Routes every chat message through one singleton: JSON lines that MessageMinaServer receives are
 * parsed by msgID, stored through MessageInfoService, and then announced to whichever UI handlers
 * are registered at that moment. Outgoing ChatMsg objects go the other way to
 * MessageMinaServer.sendMessage, and their send results come back through refreshSendResultMsg.
 * The open chat screen registers itself with setMessageHandler; until it does, handler and
 * currentToUserID are null, so chat-screen refreshes are skipped. The static handlers of MainUi,
 * MsgUserFragment, LimitShowListFragment and BaseActivity are looked up on each call, so a screen
 * that is not created simply gets nothing.
 */
package com.elnera.mbm.socket;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elnera.mbm.R;
import com.elnera.mbm.data.Constant;
import com.elnera.mbm.model.ChatMsg;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.MessageInfo;
import com.elnera.mbm.service.MessageInfoService;
import com.elnera.mbm.ui.activity.BaseActivity;
import com.elnera.mbm.ui.activity.BootupUi;
import com.elnera.mbm.ui.activity.MainUi;
import com.elnera.mbm.ui.fragment.LimitShowListFragment;
import com.elnera.mbm.ui.fragment.MsgUserFragment;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.LogUtil.LOG_ENUM;
import com.elnera.mbm.util.ThreadPoolManager;
import com.elnera.mbm.util.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * @ClassName: MessageManager 
 * @Description: 消息中转的控制类，所有消息收发都经过这个控制类 
 */
public class MessageManager {
    /**
     * Lazily created singleton; getInstance is synchronized so the socket threads and the UI
     * cannot build two copies.
     */
    private static MessageManager msgManager;
    /**
     * Shared by cases 4, 104, 107 and 110 of addToOnLineMsg; each overwrites it with the userID of
     * the latest message.
     */
    private String userid = "";//消息读状态的发送人ID
    private ThreadPoolManager threadPoolManager = ThreadPoolManager.newInstance();
    private MessageInfoService messageInfoService;
    /**
     * Handler of the open chat screen, set by setMessageHandler; null means no chat screen is
     * listening.
     */
    private Handler handler;
    /**
     * Peer of the open chat; a stored message triggers a chat refresh only when its getToUserId
     * equals this value.
     */
    private String currentToUserID;
    
    private MessageManager() {
        messageInfoService = MessageInfoService.getInstance();
    }
    
    public static synchronized MessageManager getInstance() {
        if(msgManager == null)
            msgManager = new MessageManager();
        return msgManager;
    }
    
    /**
     * 
     * @Title: addToOnLineMsg
     * @Description: 添加即时消息到消息中转器
     */
    public void addToOnLineMsg(String message) {
        try {
            // A missing or non-integer msgID, or a missing userID in cases 4, 104, 107 and 110,
            // throws JSONException. That exception is only printed, and the message is dropped. An
            // msgID with no case is ignored silently.
            JSONObject jsonObject = new JSONObject(message);
            int msgID = jsonObject.getInt("msgID");
            MessageInfo messageInfo;
            switch (msgID) {
                case 2://收到短消息
                    messageInfo = messageInfoService.getOnlineMessageList(message);
                    boolean insertResult = false;
                    // Type 10 replaces an existing notice record instead of adding a new row. The
                    // UI below is refreshed only if the store call reports success.
                    if(messageInfo .getMsgType() == 10){
                        insertResult = messageInfoService.updateOnlineNoticeMsg(messageInfo);
                    }else{
                        insertResult = messageInfoService.insertMsg(messageInfo);
                    }
                    if(insertResult){
                        // When currentToUserID is null, equals returns false, so nothing is pushed
                        // to a chat screen before one registers.
                        if(messageInfo.getToUserId().equals(currentToUserID)){
                            refreshMsgUi(messageInfo);
                        }
                    }
                    // The bottom badge and the user list are refreshed even when storing failed,
                    // so counts are recomputed on every short message.
                    refreshButtomMsg();
                    if (!Constant.onMessageUi) {//如果不在消息列表就刷新列表或者提示
                        refreshUserListUi(messageInfo.getToUserId(), messageInfo);
                    }
                    //界面不front
                    if (!Utils.isTopActivity()) {
                        // Voice (3) and image (2) messages get a fixed ticker text. Every other
                        // type shows its message text.
                        if(3 == messageInfo.getMsgType()){
                            showNotification(MbmApplication.getInstance(), "收到一条语音");
                        }else if(2 == messageInfo.getMsgType()){
                            showNotification(MbmApplication.getInstance(), "收到一张图片");
                        }else {
                            showNotification(MbmApplication.getInstance(), messageInfo.getMsg());
                        }
                    }
                    break;
                case 4://收到确认消息
                case 104:
                    // Read acknowledgements only carry the sender's userID. refreshMsgReadState
                    // marks that user's messages read in the store and in Constant.MSG_READ.
                    userid = jsonObject.getString("userID");
                    refreshMsgReadState(userid);
                    break;
                case 107://收到限制权限通知
                	LogUtil.log(LOG_ENUM.ERROR, "receive [107] JSon is :["+message+"]");

                	userid = jsonObject.getString("userID");
                	// The service turns the restriction notice into a MessageInfo, so the chat and
                	// list screens can show it like a normal message.
                	messageInfo = messageInfoService.disposeAstrictUserData(message);
                    if(userid.equals(currentToUserID)){
                        refreshMsgUi(messageInfo);
                    }
                    if (!Constant.onMessageUi) {//如果不在消息列表就刷新列表或者提示
                        refreshUserListUi(userid, messageInfo);
                    }
                    break;
                case 110://收到解除限制权限通知
                	LogUtil.log(LogUtil.LOG_ENUM.ERROR, "receive [110] JSon is :["+message+"]");
                	
                	userid = jsonObject.getString("userID");
                	messageInfo = messageInfoService.disposeOpenSendPic(message);
                    if(userid.equals(currentToUserID)){
                        refreshMsgUi(messageInfo);
                    }
                    if (!Constant.onMessageUi) {//如果不在消息列表就刷新列表或者提示
                        refreshUserListUi(userid, messageInfo);
                    }
                    break;
                case 108://收到通知(NOTICE)
                	LogUtil.log(LogUtil.LOG_ENUM.ERROR, "receive [NOTICE 108] JSon is :["+message+"]");

                	// Notices take the same path as case 2, but are always inserted and never
                	// produce a system notification.
                	messageInfo = messageInfoService.getOnlineMessageList(message);
                    boolean isInsert = messageInfoService.insertMsg(messageInfo);
                    if(isInsert){
                        if(messageInfo.getToUserId().equals(currentToUserID)){
                            refreshMsgUi(messageInfo);
                        }
                    }
                    refreshButtomMsg();
                    if (!Constant.onMessageUi) {//如果不在消息列表就刷新列表或者提示
                        refreshUserListUi(messageInfo.getToUserId(), messageInfo);
                    }
                    break;
                case 12:
                    // Broadcast messages are not stored here; they go only to
                    // LimitShowListFragment's handler.
                    messageInfo = messageInfoService.getOnlineMassMessage(message);
                    handlerLimitShowMessage(messageInfo);
                    break;
                case 109://收到支付结果
                	// The flag is set before the message is stored, and no screen is refreshed, so
                	// whoever reads Constant.pay_result has to poll it.
                	Constant.pay_result = true;
                	messageInfo = messageInfoService.getOnlineMessageList(message);
                	messageInfoService.insertMsg(messageInfo);
                	break;
                case 105://通知当前界面
                	// Message 1 is sent to BaseActivity's handler. It is reached when
                	// MessageMinaServer gets 105, after it has already stopped the server.
                	refreshBaseHandler(1);
                	break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 
     * @Title: addToOfflineMsg
     * @Description: 添加离线消息到消息中转器
     */
    public void addToOfflineMsg(String message) {
                // Parses a batch of offline messages and saves them all at once. Nothing on screen
                // changes if saving fails.
                ArrayList<MessageInfo> messageInfo = messageInfoService.getOfflineMessageList(message);
                boolean flag = messageInfoService.saveMsgList(messageInfo);
                if(flag){
                    ArrayList<MessageInfo> chatMsgList = new ArrayList<MessageInfo>();
                    // Keeps only messages for the open chat. For example, if three messages arrive
                    // and two are for currentToUserID, the chat screen gets those two.
                    for (MessageInfo msg : messageInfo) {
                        if (msg.getToUserId().equals(currentToUserID))
                            chatMsgList.add(msg);
                    }
                    refreshButtomMsg();
                    // Called even when no message matched; refreshListMsgUi then sends an empty
                    // Message with what 0.
                    refreshListMsgUi(chatMsgList);
                }
    }
    
    /**
     * 
     * @Title: refreshSendResultMsg
     * @Description: 刷新消息发送结果
     */
    public void refreshSendResultMsg(final ChatMsg chatMsg) {
        // The ChatMsg's MessageInfo already carries sendState 0 or 1, set by
        // MessageMinaServer.sendMessage before it calls this.
        refreshMsgState(chatMsg.getMsg());
    }
    
    /**
     * 
     * @Title: sendOnlineMsg
     * @Description: 发送即时消息
     */
    public void sendOnlineMsg(final ChatMsg msg) {
        if(msg != null){
            try {
                // Uses the application context so the singleton never holds an Activity.
                // sendMessage blocks until the write completes, so this call blocks the caller
                // too.
                MessageMinaServer.getInstance(MbmApplication.getInstance()).sendMessage(msg);
            } catch (Exception e) {
                LogUtil.log(LOG_ENUM.ERROR, e.getMessage());
            }   
        }
    }
    
    /**
     * 
     * @Title: refreshMsgReadState
     * @Description: 消息接收或者状态通知，更新消息读取状态
     */
    public void refreshMsgReadState(final String userid) {
        LogUtil.log(LOG_ENUM.ERROR, "Receive msg [READ STATE] JSon userid is  :[" + userid + "]");

        // The database update runs on the pool, while Constant.MSG_READ is marked and the UI
        // refresh is posted at once, without waiting for the update to finish.
        Thread thread = new Thread() {
            @Override
            public void run() {
                messageInfoService.updateState(userid);
            }

        };
        threadPoolManager.addExecuteTask(thread);
        Constant.MSG_READ.put(userid,true);
        // Passing null makes refreshMsgUi send what 3, meaning read state changed, rather than a
        // new message.
        refreshMsgUi(null);
    }

    /**
     * 
     * @Title: refreshMsgUi
     * @Description: ui刷新消息或读取的状态
     */
    public void refreshMsgUi(MessageInfo messages) {
        Bundle bundle = new Bundle();// 每条消息各用一个Bundle，连续收到多条时不互相覆盖
        // Reads the field once, so a concurrent setMessageHandler cannot turn it null between the
        // check and sendMessage.
        Handler h = handler;
        if(h != null){
            Message msg = new Message();
            if(messages != null){
                bundle.putParcelable("message", messages);
                msg.setData(bundle);
                // what 7 carries one new message under the key "message"; what 3 carries no data.
                msg.what = 7;
            } else {
                msg.what = 3;
            }
            h.sendMessage(msg);
        }
    }
    
    /**
     *  收到大量的历史消息 刷新ListView
     *  @Title: refreshListMsgUi
     */
    public void refreshListMsgUi(ArrayList<MessageInfo> messageInfos) {
        if(handler != null){
            Message msg = new Message();
            if(messageInfos != null && messageInfos.size() > 0){
                // The list goes to the chat screen through the shared Constant.chatMsgList rather
                // than the Message, so the screen must read it when it handles what 12. Each call
                // replaces the previous contents.
                Constant.chatMsgList.clear();
                Constant.chatMsgList.addAll(messageInfos);
                msg.what = 12;
            }
            handler.sendMessage(msg);
        }
    } 

    //刷新底部消息提示
    public void refreshButtomMsg() {
        try {
            // getHandler is read twice, and the try block catches any exception thrown between the
            // null check and the send.
            if(MainUi.getHandler() != null){
                Message msg = new Message();
                // what 4 tells MainUi to recount unread messages for the bottom bar.
                msg.what = 4;
                MainUi.getHandler().sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * @param msgID 
     *  刷新当前显示的Fragment
     *  @Title: refreshBaseHandler
     */
    public void refreshBaseHandler(int msgID) {
        if(BaseActivity.baseHandler != null){
            Message msg = new Message();
            // The caller's msgID becomes the what code, so the receiving handler decides what each
            // value means.
            msg.what =msgID;
            BaseActivity.baseHandler.sendMessage(msg);
        }

    }

    /** *
     * 刷新用户列表的UI
     * @Title: refreshUserListUi
     * @param id
     * @param messageInfo
     */
    public void refreshUserListUi(String id, MessageInfo messageInfo) {
        Bundle bundle = new Bundle();
        if(MsgUserFragment.getHandler() != null){
            Message msg = new Message();
            bundle.putString("userID", id);
            bundle.putParcelable("message", messageInfo);
            msg.setData(bundle);
            // what 1 with userID and message lets the user list update that one conversation's
            // preview.
            msg.what = 1;
            MsgUserFragment.getHandler().sendMessage(msg);
        }
    }
    
    /** 
     * @Title: handlerLimitShowMessage
     * @Description: 处理限制显示消息
     * @param messageInfo
     */
    public void handlerLimitShowMessage(MessageInfo messageInfo){
        Bundle bundle = new Bundle();
        if(LimitShowListFragment.getHandler() != null){
            Message msg = new Message();
            bundle.putParcelable("message", messageInfo);
            msg.setData(bundle);
            // This handler also receives what 1, with the broadcast message under "message".
            msg.what = 1;
            LimitShowListFragment.getHandler().sendMessage(msg);
        }
    }
    
    /**
     * 
     * @Title: refreshMsgState
     * @Description: 刷新消息发送状态
     * @param messageInfo
     */
    public void refreshMsgState(MessageInfo messageInfo) {
        Bundle bundle = new Bundle();
        Message msg = new Message();
        if(handler != null){
            bundle.putParcelable("message", messageInfo);
            msg.setData(bundle);
            // what 11 means send state changed. The message's sendState is 0 on success and 1 on
            // failure, as set in MessageMinaServer.sendMessage.
            msg.what = 11;
            handler.sendMessage(msg);
        }
    }
    
    /** 
     * @Title: showNotification
     * @Description: 创建通知
     * @param context
     * @param msg 
     */
    @SuppressWarnings("deprecation")
    private void showNotification(Context context, String msg) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(ns);
        long when = System.currentTimeMillis();
        // Uses the pre-builder Notification API. The message text is only the ticker, while the
        // title and body are always the fixed strings below.
        Notification googlenotification = new Notification(R.drawable.icon, msg, when);
        googlenotification.defaults = Notification.DEFAULT_SOUND;
        Context context1 = context;
        String title = "消息提醒";
        String text = "您有一条未读信息";
        Intent notificationIntent = new Intent(context, BootupUi.class);
        // Tapping opens BootupUi with isNotification set to true, so the start screen can tell it
        // was launched from a notification.
        notificationIntent.putExtra("isNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        googlenotification.setLatestEventInfo(context1, title, text, contentIntent);
        googlenotification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Notification id 0 is reused, so each new notification replaces the previous one instead
        // of stacking. FLAG_AUTO_CANCEL removes it when tapped.
        mNotificationManager.notify(0, googlenotification);
    }
    
    /**
     * The screen that registers last receives all chat updates; a screen that stops listening has
     * to register a null handler itself.
     */
    public void setMessageHandler(Handler msgHandler, String currentToUesrID){
        handler = null;
        handler = msgHandler;
        this.currentToUserID = currentToUesrID;
    }
}
