package com.quatetix.zhjy.android.v2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text field for messages and reminders; EmotionUtils turns the face codes in its text into
 * pictures.
 */
public class SmiliesEditText extends EditText {

	public SmiliesEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
