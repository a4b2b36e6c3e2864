/*
 * Turns a list of drawable resource ids into square ImageView cells for an AbsListView such as a
 * grid. The public constructor gives 70 dp cells with CENTER_CROP, and subclasses pass their own
 * size and scale type. A new cell is built only when no view is recycled, and every call sets the
 * image for its position.
 */
package com.quatetix.zhjy.android.v2.activity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * Grid of the default head images: one square cell per drawable id.
 */
public class ImageAdapter extends BaseAdapter {

	private Context context;
	private List<Integer> list;
	private int sizeDp;
	private ImageView.ScaleType scaleType;

	public ImageAdapter(Context context, List<Integer> list) {
		this(context, list, 70, ImageView.ScaleType.CENTER_CROP);
	}

	protected ImageAdapter(Context context, List<Integer> list, int sizeDp, ImageView.ScaleType scaleType) {
		this.context = context;
		this.list = list;
		this.sizeDp = sizeDp;
		this.scaleType = scaleType;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Integer getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			// Converts dp to pixels: 70 dp at density 2.0 gives a 140 px square. The 4 px padding
			// below is in raw pixels and is not scaled.
			int size = (int) (sizeDp * context.getResources().getDisplayMetrics().density);
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			imageView.setScaleType(scaleType);
			imageView.setPadding(4, 4, 4, 4);
		} else {
			// A recycled cell keeps its size, scale type and padding, and only its image is
			// replaced.
			imageView = (ImageView) convertView;
		}
		imageView.setImageResource(list.get(position));
		return imageView;
	}
}
