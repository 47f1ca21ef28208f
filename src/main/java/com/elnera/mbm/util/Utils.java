/*
 * App-wide helpers: version and device identity, foreground and network checks, storage settings
 * and OSS request signing, profile text and VIP status. Most read the shared MbmApplication
 * instance, and several catch every failure and return a fallback such as "" or 0 instead of
 * throwing.
 */
package com.elnera.mbm.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

	/**
	 * 当前客户端版本号（versionName）
	 */
	public static String getVersionStr() {
		// The version is cached in the static field after the first read; a failed read returns ""
		// and caches nothing, so the next call tries again.
		if (MbmApplication.versionName == null) {
			try {
				MbmApplication app = MbmApplication.getInstance();
				PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
				MbmApplication.versionName = info.versionName;
			} catch (Exception e) {
				LogUtil.log(LogUtil.LOG_ENUM.ERROR, "获取版本号失败:" + e.getMessage());
				return "";
			}
		}
		return MbmApplication.versionName;
	}

	/**
	 * 当前客户端的versionCode，获取失败返回0
	 */
	@SuppressWarnings("deprecation")
	public static int getAppVersionCode(Context context) {
		try {
			// Any failure, including a null context, gives 0.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 手机IMEI，无法获取时用ANDROID_ID代替
	 */
	@SuppressWarnings("deprecation")
	public static String getImei(Context context) {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		} catch (Exception e) {
			LogUtil.log(LogUtil.LOG_ENUM.WARN, "获取IMEI失败:" + e.getMessage());
		}
		// An empty IMEI or a thrown exception both fall back to ANDROID_ID, and the result is
		// never null.
		if (StringUtil.isEmptyString(imei)) {
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return imei == null ? "" : imei;
	}

	/**
	 * 程序是否在前台运行
	 */
	public static boolean isAppOnForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// Only the process named after the package counts, and only at foreground importance.
			if (packageName.equals(process.processName)
					&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 最上层的界面是否为本程序的界面
	 */
	@SuppressWarnings("deprecation")
	public static boolean isTopActivity() {
		Context context = MbmApplication.getInstance();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		// Another package's activity on top decides false at once; an empty or unreadable task
		// list defers to the process check.
		if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
				&& !context.getPackageName().equals(tasks.get(0).topActivity.getPackageName())) {
			return false;
		}
		return isAppOnForeground(context);
	}

	/**
	 * 网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		return getNetworkState(context) != 0;
	}

	/**
	 * 网络状态：0无网络，1 wifi，2移动网络
	 */
	public static int getNetworkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// No connectivity service, no active network or one not yet connected all give 0; any
		// connected type other than Wi-Fi counts as 2.
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	/**
	 * 是否已经获取S3信息
	 */
	public static boolean isS3InfoExist() {
		MbmApplication app = MbmApplication.getInstance();
		// All four settings must be non-empty; one missing means the set is treated as not
		// fetched.
		return !StringUtil.isEmptyString(app.getS3Account()) && !StringUtil.isEmptyString(app.getS3Pwd())
				&& !StringUtil.isEmptyString(app.getS3BucketName()) && !StringUtil.isEmptyString(app.getS3Url());
	}

	/**
	 * 文件名"用户ID/bucket_n.ext"中的bucket：最后一段中第一个'_'之前的文字
	 */
	public static String getBucketName(String fileName) {
		// Example: "123/face_7.jpg" gives "face"; "123/face.jpg" has no underscore and gives
		// "face.jpg"; a name without '/' is used whole.
		String name = fileName.substring(fileName.lastIndexOf('/') + 1);
		int index = name.indexOf('_');
		return index == -1 ? name : name.substring(0, index);
	}

	/**
	 * HTTP头中Date格式的GMT时间
	 */
	public static String getGMTDate(Date date) {
		// Locale.US keeps day and month names in English whatever the phone's language; a new
		// formatter each call means no SimpleDateFormat is shared between threads.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	/**
	 * 阿里云OSS签名：Authorization: OSS AccessKeyId:Base64(HMAC-SHA1(AccessKey, VERB\nContent-MD5\nContent-Type\nDate\nHeaders+Resource))
	 * 签名失败返回空字符串
	 */
	public static String generateAuthorization(String accessId, String accessKey, String method, String contentMd5,
			String contentType, String date, String ossHeaders, String resource) {
		// ossHeaders is joined straight to resource with no newline, so header lines must carry
		// their own; a null part is written as the text "null".
		String stringToSign = method + "\n" + contentMd5 + "\n" + contentType + "\n" + date + "\n" + ossHeaders
				+ resource;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(StringUtil.getBytesUtf8(accessKey), "HmacSHA1"));
			byte[] signature = mac.doFinal(StringUtil.getBytesUtf8(stringToSign));
			// NO_WRAP keeps the Base64 signature on one line, as a header value needs.
			return "OSS " + accessId + ":" + Base64.encodeToString(signature, Base64.NO_WRAP);
		} catch (Exception e) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "生成签名失败:" + e.getMessage());
			return "";
		}
	}

	/**
	 * 拼接"年龄 | 身高 | 距离"，小于0的项不显示（距离为-1时不显示）
	 */
	public static String mergeUserBaseInfo(int age, int height, int dis) {
		StringBuilder sb = new StringBuilder();
		// Example: age 25, height 0, dis 3 gives "25岁 | 3km"; separators go only between shown
		// parts, and distance 0 is shown while age or height 0 is hidden.
		if (age > 0) {
			sb.append(age).append("岁");
		}
		if (height > 0) {
			if (sb.length() > 0) {
				sb.append(" | ");
			}
			sb.append(height).append("cm");
		}
		if (dis >= 0) {
			if (sb.length() > 0) {
				sb.append(" | ");
			}
			sb.append(dis).append("km");
		}
		return sb.toString();
	}

	/**
	 * 根据手机的分辨率dip 的单位转成为px(像素)
	 */
	public static int dip2px(float dpValue) {
		return ExpressionUtil.dip2px(MbmApplication.getInstance(), dpValue);
	}

	/**
	 * 屏幕宽度（像素）
	 */
	public static int getDisplayWidth(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	/**
	 * 是否为有效期内的VIP：vip_1看剩余天数，vip_2看结束时间（以服务器时间为准）
	 */
	public static boolean isVip(User user) {
		if (user == null) {
			return false;
		}
		if (user.getVipType() == 1) {
			return user.getVip_1EndDays() > 0;
		} else if (user.getVipType() == 2) {
			// The getIntervalTime offset is added to the local clock before the millisecond
			// comparison; VIP types other than 1 and 2 are never VIP.
			long systemTime = System.currentTimeMillis() + MbmApplication.getInstance().getIntervalTime();
			return user.getVip_2EndTime() > systemTime;
		}
		return false;
	}

	/**
	 * 日期"yyyy-MM-dd"的后一天，返回"MM-dd"，解析失败返回空字符串
	 */
	public static String getSpecifiedDayAfter(String specifiedDay) {
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(specifiedDay));
			// Calendar rolls over month and year ends, but the year is dropped from the output.
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			return new SimpleDateFormat("MM-dd", Locale.US).format(calendar.getTime());
		} catch (Exception e) {
			return "";
		}
	}
}
