/*
 * Formats times as Chinese relative or clock strings. checkWeekday passes a "yyyy-MM-dd HH:mm:ss"
 * string to checkLongTime, which gives minutes or hours ago, yesterday, or the date and time
 * without seconds. countSurplusTime and convertTimeToStr add MbmApplication's getIntervalTime to
 * the current time; the other methods do fixed millisecond arithmetic.
 */
package com.elnera.mbm.util;

import com.elnera.mbm.model.MbmApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	public static String checkWeekday(String times) {

		// This sits outside the try, so a string shorter than 13 characters throws instead of
		// returning null.
		times.substring(11, 13);
		String titles = null;
		try {
			String temptimes = times.substring(0, 10);
			String temptime = times.substring(10, 16);
			temptimes.split("-");
			// Equal to the first 16 characters, the date and HH:mm, so the seconds are dropped.
			String newTime = temptimes + temptime;

			// An exception from the substrings leaves titles null; a parse failure inside
			// checkLongTime gives an empty string instead.
			titles = checkLongTime(times, newTime);

		} catch (Exception e) {

		}
		return titles;
	}

	private static String checkLongTime(String msgDate, String newTime) {
		String result = "";
		SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date oldDate;
		try {
			oldDate = myFormatter.parse(msgDate);
			// Whole minutes, truncated; a future msgDate gives a negative count that matches no
			// branch and yields an empty string.
			int min = (int) ((new Date().getTime() - oldDate.getTime()) / 1000 / 60);

			if (min > 0 && min < 60) {
				result = min + "分钟前";
			} else if (min >= 60 && min < 1440) {
				// Hours are truncated: 150 minutes gives 2.
				result = min / 60 + "小时前";

			} else if (min >= 1440 && min < 2880) {
				// 1440 to 2879 minutes counts as yesterday, whatever the calendar day.
				result = "昨天";
			} else if (min >= 2880) {
				return newTime;
			} else if  (min ==0) {
				result = "1分钟前";
			}

		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		return result;
	}

	public static String countSurplusTime(long longtime) {

		Date waitTime = new Date(longtime);
		// The % nd below discards whole days, so 25 hours 30 minutes left gives hour 1, min 30;
		// under one minute, or a negative time, gives an empty string.
		long time = waitTime.getTime() - new Date().getTime() + MbmApplication.getInstance().getIntervalTime();

		long nd = 1000 * 24 * 60 * 60;
		long nh = 1000 * 60 * 60;
		long nm = 1000 * 60;

		long hour = time % nd / nh;

		long min = time % nd % nh / nm;

		String result = "";

		if (hour == 0 && min > 0) {
			result = min + "分钟";
		} else if (hour > 0 && min == 0) {
			result = hour + "小时";
		} else if (hour > 0 && min > 0) {
			result = hour + "小时" + min + "分钟";
		}
		return result;
	}

	public static String countTroubleTime(long longtime) {

		Date waitTime = new Date(longtime);
		long time = waitTime.getTime();

		long nd = 1000 * 24 * 60 * 60;
		long nh = 1000 * 60 * 60;
		long nm = 1000 * 60;

		// Treats longtime as a duration with days discarded: 3,900,000 ms is 65 minutes and gives
		// "1:05", hours unpadded.
		long hour = time % nd / nh;

		long min = time % nd % nh / nm;

		String result = "00:00";

		if (hour == 0 && min == 0) {
			result = "00:00";
		} else if (hour > 0 && min == 0) {
			result = hour + ":00";
		} else if (hour == 0 && min > 0) {
			result = "00:" + String.format("%02d", min);
		} else if (hour > 0 && min > 0) {
			result = hour + ":" + String.format("%02d", min);
		}
		return result;
	}
	
	public static int birthdayConvertToAge(String birthday) {

		Date now = new Date();
		Date born = new Date();
		try {
			SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
			born.setTime(sd.parse(birthday).getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Counts whole 365-day periods since birth; when parsing fails, born stays at the current
		// time and the result is 0.
		int diff = (int) ((now.getTime() - born.getTime()) / (1000 * 60 * 60 * 24) / 365);
		return diff;
	}

	public static String convertToSecondTime(long longtime) {

		// Seconds are not capped at 59 and the second part is hundredths: 65,432 ms gives "65:43".
		long second = longtime / 1000;
		long millSecond = longtime % 1000 / 10;
		
		String secondStr;
		String millSecondStr;
		if(second<10){
			secondStr = "0"+second;
		}else{
			secondStr = second+"";
		}
		if (millSecond<10) {
			millSecondStr = "0"+millSecond;
		}else{
			millSecondStr = millSecond+"";
		}

		return secondStr+":"+millSecondStr;
	}
	
	public static String convertTimeToStr(long longTime){
		long nowTime = System.currentTimeMillis()+MbmApplication.getInstance().getIntervalTime();
        // The absolute value makes future times read as past.
        long dTime = Math.abs(nowTime - longTime);
		String s;
		dTime = dTime/(60*1000);
		// Up to 60 minutes inclusive shows minutes; 90 minutes becomes 1小时前, 25 hours becomes 1天前,
		// and 4 days or more all read 3天前.
		if (dTime <= 60){
			s = dTime+"分钟前";
		}else{
			dTime /= 60;
			if(dTime <= 24){
				s = dTime+"小时前";
			}else{
				dTime /= 24;
				if(dTime<=3){
					s = dTime+"天前";
				}else{
					s = "3天前";
				}
			}
		}
		return s;
	}
}
