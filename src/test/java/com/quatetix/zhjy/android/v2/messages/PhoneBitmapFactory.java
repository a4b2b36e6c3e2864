package com.quatetix.zhjy.android.v2.messages;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * BitmapFactory as a phone has it, where Robolectric's (legacy) graphics differ: a path with no file behind it
 * decodes to null, not to a made-up picture. The app relies on that (e.g. WriteMessageActivity only takes a
 * forwarded picture whose "pic" file decodes).
 */
@Implements(BitmapFactory.class)
public class PhoneBitmapFactory extends ShadowBitmapFactory {

	@Implementation
	protected static Bitmap decodeFile(String pathName) {
		return decodeFile(pathName, null);
	}

	@Implementation
	protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
		if (pathName == null || !new File(pathName).isFile()) {
			return null;
		}
		return ShadowBitmapFactory.decodeFile(pathName, options);
	}
}
