/*
 * Static helpers for the payment code. log passes straight through to LogUtil.i, string2JSON turns
 * a delimited key=value string into a JSONObject, and showDialog shows an alert whose one confirm
 * button only closes it.
 */
package com.elnera.mbm.alipay;

import android.app.Activity;
import android.app.AlertDialog;

import com.elnera.mbm.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付用的工具方法
 */
public class BaseHelper {

	public static void log(String tag, String info) {
		LogUtil.i(tag, info);
	}

	/**
	 * 把"key1=value1{split}key2=value2"形式的字符串转成JSONObject，值取第一个'='之后的全部内容
	 */
	public static JSONObject string2JSON(String src, String split) {
		JSONObject json = new JSONObject();
		try {
			// split takes a regular expression, so separators such as "|" or "." must be escaped
			// by the caller; e.g. "a=1&b=x=y" split on "&" gives {"a":"1","b":"x=y"}.
			for (String pair : src.split(split)) {
				int index = pair.indexOf("=");
				// index > 0 drops pieces with no '=' and pieces with an empty key such as "=1".
				// For a duplicate key, put overwrites, so the last value wins.
				if (index > 0) {
					json.put(pair.substring(0, index), pair.substring(index + 1));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * 显示带图标的提示框
	 */
	public static void showDialog(Activity context, String title, String message, int icon) {
		new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).show();
	}
}
