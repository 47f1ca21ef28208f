/*
 * Text helpers and form checks; the three EditText checks compute an error message and pass it to
 * markError, which marks the field and returns the same message, null meaning valid.
 */
package com.elnera.mbm.util;

import android.graphics.Color;
import android.widget.EditText;

import com.elnera.mbm.R;

import org.apache.commons.codec.binary.StringUtils;

import java.util.regex.Pattern;

public class StringUtil {

	private static final Pattern EMAIL_PATTERN = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * null或空字符串返回true
	 */
	public static boolean isEmptyString(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 是否为http或https开头的网址
	 */
	public static boolean isHttpUrl(String url) {
		if (isEmptyString(url)) {
			return false;
		}
		String lower = url.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * 去掉字符串中所有的空白字符
	 */
	public static String removeAllSpace(String str) {
		if (str == null) {
			return null;
		}
		return str.replaceAll("\\s", "");
	}

	public static byte[] getBytesUtf8(String str) {
		return StringUtils.getBytesUtf8(str);
	}

	public static String newStringUtf8(byte[] data) {
		return StringUtils.newStringUtf8(data);
	}

	/**
	 * 校验邮箱，合法返回null，否则返回错误提示
	 */
	public static String isValidateEmail(String email) {
		// Whitespace-only input counts as empty, and the pattern is matched on trimmed text, so
		// surrounding spaces are allowed.
		if (isEmptyString(email) || isEmptyString(email.trim())) {
			return "请输入邮箱";
		}
		if (!EMAIL_PATTERN.matcher(email.trim()).matches()) {
			return "邮箱格式不正确";
		}
		return null;
	}

	/**
	 * 校验输入框中的邮箱，不合法时标记输入框并返回错误提示，合法返回null
	 */
	public static String isValidateEmail(EditText editText) {
		return markError(editText, isValidateEmail(editText.getText().toString()));
	}

	/**
	 * 校验输入框中的密码（6~30位，不能有空格），不合法时标记输入框并返回错误提示，合法返回null
	 */
	public static String isValidatePwd(EditText editText) {
		String pwd = editText.getText().toString();
		String error = null;
		if (isEmptyString(pwd)) {
			error = "请输入密码";
		} else if (pwd.length() < 6 || pwd.length() > 30) {
			error = "密码长度必须介于6~30位";
		} else if (pwd.contains(" ")) {
			error = "密码不允许有空格";
		}
		return markError(editText, error);
	}

	/**
	 * 校验输入框中的昵称，不合法时标记输入框并返回错误提示，合法返回null
	 */
	public static String isValidateUname(EditText editText) {
		String error = null;
		if (isEmptyString(editText.getText().toString().trim())) {
			error = "请输入昵称";
		}
		return markError(editText, error);
	}

	/**
	 * 有错误时在输入框右侧显示错误图标并将文字标红，输入框的TextWatcher在下次输入时清除
	 */
	private static String markError(EditText editText, String error) {
		// A null error leaves the field as it is; nothing here undoes an earlier error look.
		if (error != null) {
			editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mbm_input_error, 0);
			editText.setTextColor(Color.RED);
			editText.setHintTextColor(Color.RED);
		}
		return error;
	}
}
