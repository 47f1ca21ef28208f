/*
 * Maps bracketed emoticon tokens to drawables and turns chat text into SpannableStrings with
 * inline images. It also builds small chat-message strings and collects device and network
 * details. Two static ordered maps are filled once by the static initializer and feed both
 * buildPattern and convetLocalFaceToStr. convetAllFaceToStr runs two passes: first the [e]...[/e]
 * emoji pass of convetIOSFaceToStr, then the local-emoticon pass over its result. The remaining
 * helpers are stateless, apart from reading system services through MbmApplication.getInstance().
 */
package com.elnera.mbm.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.elnera.mbm.R;
import com.elnera.mbm.model.MbmApplication;

import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class ExpressionUtil {
	/**
	 * LinkedHashMap keeps insertion order, so the alternatives in buildPattern's regex follow the
	 * order of the puts below; the map is shared static state handed out directly by
	 * getFaceMap(0).
	 */
	private static Map<String, Integer> normalFaceMap = new LinkedHashMap<String, Integer>();
	/**
	 * Second emoticon set, returned by getFaceMap(1) and sized with R.dimen.second_face_width
	 * instead of the normal width.
	 */
	private static Map<String, Integer> secondFaceMap = new LinkedHashMap<String, Integer>();
	static {
		// Keys include the square brackets, so a match must cover the whole bracketed token, for
		// example "[OK]".
		normalFaceMap.put("[白眼]", R.drawable.a1001);
		normalFaceMap.put("[卑鄙]", R.drawable.a1002);
		normalFaceMap.put("[鼻血]", R.drawable.a1003);
		normalFaceMap.put("[飞吻]", R.drawable.a1004);
		normalFaceMap.put("[愤怒]", R.drawable.a1005);
		normalFaceMap.put("[憨笑]", R.drawable.a1006);
		normalFaceMap.put("[惊讶]", R.drawable.a1007);
		normalFaceMap.put("[哭泣]", R.drawable.a1008);
		normalFaceMap.put("[流汗]", R.drawable.a1009);
		normalFaceMap.put("[买乖]", R.drawable.a1010);
		normalFaceMap.put("[卖萌]", R.drawable.a1011);
		normalFaceMap.put("[闷火]", R.drawable.a1012);
		normalFaceMap.put("[呕吐]", R.drawable.a1013);
		normalFaceMap.put("[衰]", R.drawable.a1014);
		normalFaceMap.put("[贪婪]", R.drawable.a1015);
		normalFaceMap.put("[无神]", R.drawable.a1016);
		normalFaceMap.put("[无语]", R.drawable.a1017);
		normalFaceMap.put("[喜爱]", R.drawable.a1018);
		normalFaceMap.put("[阴险]", R.drawable.a1019);
		normalFaceMap.put("[装酷]", R.drawable.a1020);
		normalFaceMap.put("[OK]", R.drawable.a1021);
		normalFaceMap.put("[爱心]", R.drawable.a1022);
		normalFaceMap.put("[傲慢]", R.drawable.a1023);
		normalFaceMap.put("[扮鬼脸]", R.drawable.a1024);
		normalFaceMap.put("[抱拳]", R.drawable.a1025);
		normalFaceMap.put("[凋谢]", R.drawable.a1026);
		normalFaceMap.put("[奋斗]", R.drawable.a1027);
		normalFaceMap.put("[惊悚]", R.drawable.a1028);
		normalFaceMap.put("[抠鼻]", R.drawable.a1029);
		normalFaceMap.put("[困]", R.drawable.a1030);
		normalFaceMap.put("[怜悯]", R.drawable.a1031);
		normalFaceMap.put("[玫瑰]", R.drawable.a1032);
		normalFaceMap.put("[强]", R.drawable.a1033);
		normalFaceMap.put("[拳头]", R.drawable.a1034);
		normalFaceMap.put("[胜利]", R.drawable.a1035);
		normalFaceMap.put("[叹气]", R.drawable.a1036);
		normalFaceMap.put("[偷笑]", R.drawable.a1037);
		normalFaceMap.put("[心碎]", R.drawable.a1038);
		normalFaceMap.put("[折磨]", R.drawable.a1039);
		normalFaceMap.put("[猪头]", R.drawable.a1040);
		/*第二套表情*/
		secondFaceMap.put("[表情-美羊-冷酷]", R.drawable.b001);
		secondFaceMap.put("[表情-美羊-卖萌]", R.drawable.b002);
		secondFaceMap.put("[表情-美羊-哼哈]", R.drawable.b003);
		secondFaceMap.put("[表情-美羊-喜爱]", R.drawable.b004);
		secondFaceMap.put("[表情-美羊-嘲笑]", R.drawable.b005);
		secondFaceMap.put("[表情-美羊-恶心]", R.drawable.b006);
		secondFaceMap.put("[表情-美羊-惊秫]", R.drawable.b007);
		secondFaceMap.put("[表情-美羊-惊讶]", R.drawable.b008);
		secondFaceMap.put("[表情-美羊-想你了]", R.drawable.b009);
		secondFaceMap.put("[表情-美羊-暴汗]", R.drawable.b010);
		secondFaceMap.put("[表情-美羊-掉节操]", R.drawable.b011);
		secondFaceMap.put("[表情-美羊-无语]", R.drawable.b012);
		secondFaceMap.put("[表情-美羊-杀人]", R.drawable.b013);
		secondFaceMap.put("[表情-美羊-献花]", R.drawable.b014);
		secondFaceMap.put("[表情-美羊-疑问]", R.drawable.b015);
		secondFaceMap.put("[表情-美羊-鄙视]", R.drawable.b016);
	}
	
	/**
	 * Returns a fixed five-slot array: identifier, client version, device model, OS release and
	 * the network code from getProvidersName.
	 */
	public static String[] getPhoneState(){
		String[] info =new String[5];
		TelephonyManager  tm=(TelephonyManager) MbmApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifi = (WifiManager) MbmApplication.getInstance().getSystemService(Context.WIFI_SERVICE);//获取Mac地址
		/*
		 * 返回当前手机硬件识别码
		 */
		if (tm.getDeviceId() != null && !"".equals(tm.getDeviceId())) {
			info[0] = tm.getDeviceId();
		} else {
			info[0] = wifi.getConnectionInfo().getMacAddress();
		}
		info[1] = Utils.getVersionStr();   //返回当前手机客户端版本号
		info[2] =Build.MODEL;  //"设备型号 "
		info[3] = Build.VERSION.RELEASE;   //安卓版本
		info[4] = getProvidersName();   //返回当前是wifi还是移动2G or 3G
		
		return info;
	}
	
	
	/**
	 * Returns a one-character code: "0" by default, "1" when Wi-Fi is connected, otherwise "2",
	 * "3" or "4" by subscriber-ID prefix.
	 */
	public static String getProvidersName() {

		String ProvidersName = "0";// 未知 
		TelephonyManager  tm=(TelephonyManager)MbmApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		ConnectivityManager connManager = (ConnectivityManager)MbmApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State wifiState = wifiInfo.getState();
		if(NetworkInfo.State.CONNECTED ==  wifiState){
			ProvidersName = "1";
		}else{
			// A null subscriber ID makes startsWith throw; the catch keeps the default "0", as
			// does a prefix matching none of the four listed.
			try {
				String IMSI = tm.getSubscriberId();// 返回唯一的用户ID;就是这张卡的编号神马的
				if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
					ProvidersName = "2";// 中国移动
				} else if (IMSI.startsWith("46001")) {
					ProvidersName = "3";// 中国联通
				} else if (IMSI.startsWith("46003")) {
					ProvidersName = "4";// 中国电信
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return ProvidersName;
	}

	/**
	 * 根据手机的分辨率dip 的单位转成为px(像素)
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g. 3dp at
		// density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
		return (int) (dpValue * scale + 0.5f);
	}
	
	/**
	 * The time argument is in milliseconds. For example, 65000 gives "66", because whole seconds
	 * up to 70 return seconds + 1. 125000 gives "2:5" and 3725000 gives "1:2:5", with fields not
	 * zero-padded.
	 */
	public static String countVoiceTime(int time) {
		String voicetime = "";
		int ms = time/1000;
		int fen = ms/60;
		int h = fen/60;
		if (ms <=70) {
			voicetime = String.valueOf(ms + 1);
		}else if (fen>0&&h<=0) {
			voicetime  = fen+":"+(ms%60);
		}else if(h>0){
			voicetime = h+":"+(fen%60)+":"+(ms-h*3600-(fen%60)*60);	
		}else {
			voicetime = String.valueOf(ms + 1);
		}
		return voicetime;	
	}
	
	/**
	 * Builds a preview string for a message type; any type other than 1 to 6 returns null.
	 */
	public static String checkMsg(int msgType, String now){
		String msg = null;
		switch (msgType) {
		case 1://文本文字
			msg = now;
			break;
		case 2://图片
			msg = "图片信息";
			break;
		case 3://语音
			msg = "语音信息";
			break;
		case 4://视频
			// Type 4 keeps the text before the first underscore, e.g. "a_b" gives "a".
			msg = now.split("_")[0];
			break;
		case 5://礼物
			// String.split drops trailing empty strings, so "gift_" splits to one element and the
			// whole text is returned; "x_y" returns "y".
			if (now.split("_").length == 1) {
				msg = now;
			}else {
				msg = now.split("_")[1];
			}
			break;
		case 6://vip消息
			if (now.split("_").length == 1) {
				msg = now;
			}else {
				msg = now.split("_")[1];
			}
			break;

		default:
			break;
		}
		return msg;
	}
	
	public static String returnSendMsg(String userID, int msgType, String msg, int isPay){
		// userID is inserted without quotes, so it must already be a valid JSON value such as a
		// number, while msg is escaped and quoted by JSONObject.quote. The line ends with a
		// newline.
		String sendJson = "{\"msgID\":2,\"userID\":"+userID+",\"type\":"+msgType+",\"msg\":"+JSONObject.quote(msg)+",\"isPay\":"+isPay+"}\n";
    	return sendJson;
	}
	
	public static String getVideoMsgContent(String videoImg, String videoName) {
		// Fields are joined with "@@" separators after a fixed prefix.
		String content = "我给你发了一段专属秀@@"+videoImg+"@@"+videoName;
		return content;
	}
	
	public static String getGifgMsgContent(int position) {
		String content = "亲，我刚送了一份礼物给您，希望你喜欢哟！@@"+position;
		return content;
	}
	
	public static String getChatImgName(String userid, String imgName) {
		// Drops the last four characters, assumed to be an extension like ".png", so "u1" and
		// "abc.png" give "u1/abc.jpg"; names shorter than four characters throw.
		String netImg = userid+File.separator+imgName.substring(0, imgName.length()-4)+".jpg";
		return netImg;
	}
	
	/**
	 * 建立表情匹配正则
	 * @return
	 */
	private static Pattern buildPattern() {
		// Builds one alternation group "(k1|k2|...)" from both maps, with each key quoted so
		// brackets and dashes match literally.
		StringBuffer patternString = new StringBuffer();
		patternString.append('(');
		for (Map.Entry<String, Integer> entry : getFaceMap(0).entrySet()) {
			patternString.append(Pattern.quote(entry.getKey()));
			patternString.append('|');
		}
		for (Map.Entry<String, Integer> entry : getFaceMap(1).entrySet()) {
			patternString.append(Pattern.quote(entry.getKey()));
			patternString.append('|');
		}
		// Replaces the trailing "|" left by the loops with the closing parenthesis.
		patternString.replace(patternString.length() - 1, patternString.length(), ")");	
		return Pattern.compile(patternString.toString());
	}

	/**
	 * 把表情转换为ImageSpan
	 * @param context
	 * @param text
	 * @return
	 */
	public static SpannableString convetAllFaceToStr(Context context, CharSequence text) {
		// On any exception, including a null text making toString throw, the catch returns the
		// unstyled text or an empty string.
		SpannableString spannableString;
		try {
			spannableString = convetLocalFaceToStr(context, convetIOSFaceToStr(context, text.toString()));
		} catch (Exception e) {
			e.printStackTrace();
			spannableString = new SpannableString(text != null ? text : "");
		}
		return spannableString;
	}
	
	/**
	 * 把Android表情转换为ImageSpan
	 * @param mContext
	 * @param text
	 * @return
	 */
	public static SpannableString convetLocalFaceToStr(Context mContext, CharSequence text) {
		SpannableString mSpannableStr = new SpannableString(text);
		// The pattern is rebuilt and recompiled on every call.
		Pattern pattern = buildPattern();
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			int res = 0;
			int type = 0;
			// Normal-set keys are looked up first; res stays 0 if neither map has the match, and
			// then no span is set.
			if (getFaceMap(0).containsKey(matcher.group())) {
				res = getFaceMap(0).get(matcher.group());
				type = R.dimen.normal_face_width;
			}else if (getFaceMap(1).containsKey(matcher.group())) {
				res = getFaceMap(1).get(matcher.group());
				type = R.dimen.second_face_width;
			}
			
			if (res != 0) {
				// Bounds are square, using the dimension chosen for the set the token came from;
				// ALIGN_BOTTOM aligns the image with the text's bottom.
				int width = (int) (mContext.getResources().getDimension(type));
				Drawable drawable = mContext.getResources().getDrawable(res);
				drawable.setBounds(0, 0, width, width);
				ImageSpan imgSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
				mSpannableStr.setSpan(imgSpan, matcher.start(), matcher.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return mSpannableStr;
	}
	
	/**
	 * 将IOS表情转换为ImageSpan
	 * 
	 * @param mContext
	 * @param content
	 * @return
	 */
	public static SpannableString convetIOSFaceToStr(Context mContext, String content) {
		// 微妙的正则
        String patternStr="\\[e\\](.*?)\\[/e\\]"; 
        // The reluctant (.*?) keeps each match to the nearest [/e], so "[e]a[/e][e]b[/e]" yields
        // two matches.
        Pattern p=Pattern.compile(patternStr); 
        Resources r =mContext.getResources(); 
        
        //解析处理emoji表情
        String newcontent = EmojiParser.getInstance(mContext).parseEmoji(content);
        
        //解析字符串
        Matcher matcher=p.matcher(newcontent); 
    	// All emoji use the same square size taken from text_face_width.
    	int emojiW =(int)mContext.getResources().getDimension(R.dimen.text_face_width);
    	SpannableString spann = new SpannableString(newcontent);
    	while (matcher.find()) { 
    		String emo=matcher.group(); 
    		try {
        		// Takes the text between the first "]" and the last "[" of the match, so
        		// "[e]abc[/e]" gives "abc" and the drawable name "emoji_abc".
        		String tt= emo.substring(emo.indexOf("]")+1, emo.lastIndexOf("["));
    			String emStr="emoji_"+tt;
    			// getIdentifier returns 0 when no drawable of that name exists in the package, and
    			// the token is then left as plain text.
    			int ids = r.getIdentifier(emStr , "drawable", "com.elnera.mbm");
    			if (ids != 0) {
    				Drawable d = r.getDrawable(ids);
    				d.setBounds(0, 0, emojiW, emojiW);
    				ImageSpan span = new ImageSpan(d);
    				spann.setSpan(span, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    			}
			} catch (Exception e) {
				// 出错时停止解析
				break;
			}
		}
		// An exception inside the loop stops scanning, but spans already set on earlier matches
		// are kept.
		return spann;
	}
    
	/**
	 * 根据级别获取表情，0是一级表情，1是二级表情
	 * @param level
	 * @return
	 */
	public static Map<String, Integer> getFaceMap(int level) {
		// Levels 0 and 1 return the shared static maps themselves, so changes made by callers
		// affect matching everywhere; any other level gets a new empty map.
		if (level == 0) {
			return normalFaceMap;
		}else if (level == 1) {
			return secondFaceMap;
		}else {
			return new LinkedHashMap<String, Integer>();
		}
	}
}
