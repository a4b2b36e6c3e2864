package com.quatetix.zhjy.android.v2.activity.adapter;

import android.content.Context;
import android.widget.ImageView;

import java.util.List;

/**
 * One page of the emoticon grid: one small cell per face drawable id.
 */
public class FaceImageAdapter extends ImageAdapter {

	public FaceImageAdapter(Context context, List<Integer> list) {
		super(context, list, 40, ImageView.ScaleType.FIT_CENTER);
	}
}
