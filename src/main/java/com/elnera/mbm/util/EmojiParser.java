/*
 * Scans text by code point and replaces emoji with bracketed hex codes, but only where a matching
 * drawable resource exists; all other characters are copied through. Two-code-point keycaps and
 * flag pairs are tried before single code points, and U+FE0F variation selectors are dropped.
 * Resource lookups are cached per code in a map guarded by the instance lock.
 */
package com.elnera.mbm.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 把文字中的Unicode emoji转换为"[e]1f601[/e]"形式（多个码点用'_'连接，如"[e]0023_20e3[/e]"），
 * 只转换有对应emoji_xxx图片的表情，供ExpressionUtil显示
 */
public class EmojiParser {

	private static EmojiParser instance;
	private Context context;
	/** 表情编码是否有对应的图片 */
	private Map<String, Boolean> drawableCache = new HashMap<String, Boolean>();

	private EmojiParser(Context context) {
		// Holding the application context, when there is one, keeps the long-lived singleton from
		// holding an activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized EmojiParser getInstance(Context context) {
		if (instance == null) {
			instance = new EmojiParser(context);
		}
		return instance;
	}

	/**
	 * 转换emoji，出错时返回原文字，content为null时返回空字符串
	 */
	public String parseEmoji(String content) {
		if (content == null) {
			return "";
		}
		try {
			StringBuilder sb = new StringBuilder();
			int i = 0;
			int length = content.length();
			while (i < length) {
				int cp = content.codePointAt(i);
				int next = i + Character.charCount(cp);
				if (cp == 0xfe0f) {
					// 去掉变体选择符
					i = next;
					continue;
				}
				int second = -1;
				// Skips selectors between a pair: '#', FE0F, 20E3 becomes 0023_20e3 and consumes
				// all three chars.
				int end = skipVariation(content, next);
				if (end < length) {
					second = content.codePointAt(end);
				}
				String code = null;
				int codeEnd = next;
				if (second == 0x20e3 || (isRegionalIndicator(cp) && isRegionalIndicator(second))) {
					// 数字键帽和国旗由两个码点组成
					String pair = hex(cp) + "_" + hex(second);
					if (hasDrawable(pair)) {
						code = pair;
						codeEnd = end + Character.charCount(second);
					}
				}
				// The single-code-point case, also reached when a pair has no drawable.
				if (code == null && isCandidate(cp) && hasDrawable(hex(cp))) {
					code = hex(cp);
					codeEnd = next;
				}
				if (code != null) {
					sb.append("[e]").append(code).append("[/e]");
					i = codeEnd;
				} else {
					// Unmatched code points are copied whole, so surrogate pairs stay intact.
					sb.appendCodePoint(cp);
					i = next;
				}
			}
			return sb.toString();
		} catch (Exception e) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "解析emoji失败:" + e.getMessage());
			return content;
		}
	}

	private static int skipVariation(String content, int index) {
		while (index < content.length() && content.charAt(index) == 0xfe0f) {
			index++;
		}
		return index;
	}

	private static boolean isRegionalIndicator(int cp) {
		return cp >= 0x1f1e6 && cp <= 0x1f1ff;
	}

	/**
	 * 可能是emoji的码点：©®、符号区、CJK符号区和补充平面
	 */
	private static boolean isCandidate(int cp) {
		return cp == 0xa9 || cp == 0xae || (cp >= 0x2000 && cp <= 0x33ff) || cp >= 0x1f000;
	}

	private static String hex(int cp) {
		// At least four lowercase hex digits: 0xa9 becomes 00a9, and 0x1f601 stays 1f601.
		return String.format(Locale.US, "%04x", cp);
	}

	private synchronized boolean hasDrawable(String code) {
		Boolean exist = drawableCache.get(code);
		if (exist == null) {
			// getIdentifier returns 0 when no resource exists; negative answers are cached too.
			exist = context.getResources().getIdentifier("emoji_" + code, "drawable", "com.elnera.mbm") != 0;
			drawableCache.put(code, exist);
		}
		return exist;
	}
}
