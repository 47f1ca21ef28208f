/*
 * Holds process-wide mutable static state shared across the app: screen size, UI and playback
 * flags, a list of chat messages, views keyed by string, a media player and assorted counters.
 * Nothing here is synchronized or reset automatically, so values persist until some caller changes
 * them.
 */
package com.elnera.mbm.data;

import android.view.View;

import com.elnera.mbm.model.MessageInfo;
import com.elnera.mbm.ui.view.MyMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Constant {

	public static int screenWidth ;
	public static int screenHeight ;
	public static boolean btnEnabled = true;
	public static boolean checkboxState = false;
	public static boolean pay_result = false;
	 
	public static boolean onMessageUi = false;
	public static int MSG_USER_LIST_SECLETION = 0;
	public static boolean ME_SEND_MSG_STATE = false;
	public static boolean USER_MSG_STATE = false;
	/**
	 * The reference is final but the HashMap contents can change, and concurrent writers need
	 * their own locking.
	 */
	public static final Map<String,Boolean> MSG_READ = new HashMap<String,Boolean>();
	public static ArrayList<MessageInfo> chatMsgList = new ArrayList<MessageInfo>();
	public static boolean ANIM_PLAYING = false;
	public static boolean CLICK_VOICE = false;
	public static boolean  VOICE_PLAYING = false;
	public static boolean UPDATE_VERSION = false;
	public static Map<String,View> playingMap = new HashMap<String,View>();
	public static MyMediaPlayer mediaPlayer;

	public static String PUSH_USER_ID = null;
	
	public static int REG_CURRENCY = 0;
	
	/**
	 * A boxed Boolean, unlike the primitive flags, so it can hold null if assigned; it starts as
	 * true.
	 */
	public static Boolean canceled = true;
	
	public static int chatSelection = 0;
	
	public static int isTimeMachineType = 0;
	public static int isnotTimeMachine = 1;
}
