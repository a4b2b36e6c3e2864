package com.quatetix.zhjy.android.v2.widget.indexablelistview;

import com.quatetix.zhjy.android.v2.activity.message.entity.PersonEntity;

import java.util.Comparator;

/**
 * Orders contacts by their pinyin (set with PinYinUtil before sorting), ignoring case. Names whose
 * pinyin does not start with a letter A to Z (the "#" section) come first.
 */
public class PinyinComparator implements Comparator<PersonEntity> {

	@Override
	public int compare(PersonEntity o1, PersonEntity o2) {
		String p1 = o1.getPinyin().toLowerCase();
		String p2 = o2.getPinyin().toLowerCase();
		boolean letter1 = isLetter(p1.charAt(0));
		boolean letter2 = isLetter(p2.charAt(0));
		if (letter1 != letter2) {
			// "#" before A
			return letter1 ? 1 : -1;
		}
		return p1.compareTo(p2);
	}

	private boolean isLetter(char c) {
		return c >= 'a' && c <= 'z';
	}
}
