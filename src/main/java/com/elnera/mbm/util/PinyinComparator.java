/*
 * Orders contents by index letter with plain String comparison, and by code name when letters are
 * equal; both values must be non-null.
 */
package com.elnera.mbm.util;

import com.elnera.mbm.model.Content;

import java.util.Comparator;

/**
 * 按索引字母排序，字母相同时按编码排序
 */
public class PinyinComparator implements Comparator<Content> {

	@Override
	public int compare(Content o1, Content o2) {
		int result = o1.getLetter().compareTo(o2.getLetter());
		if (result == 0) {
			result = o1.getCodeName().compareTo(o2.getCodeName());
		}
		return result;
	}
}
