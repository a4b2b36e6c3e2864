package com.quatetix.zhjy.android.v2.widget.indexablelistview;

/**
 * Used by the adapters' getPositionForSection to test an item's first pinyin character against a
 * section letter or digit. The comparison is case-sensitive; callers lower-case both sides.
 */
public class StringMatcher {

	/**
	 * True when value starts with keyword, e.g. match("z", "z") and match("zhang", "zh").
	 */
	public static boolean match(String value, String keyword) {
		return value.startsWith(keyword);
	}
}
