/*
 * Shows a head image in an ImageView. doInBackground reads it from a cached file under
 * DATAPATH/head_img/<imageSize>/, or downloads and saves it when that file is absent.
 * onPostExecute then displays the bitmap, falling back to the head_1 drawable, and rounds its
 * corners when a second execute argument was given.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.quatetix.zhjy.android.v2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncIdentityHeadImage extends AsyncTask<String, Void, String>{
	private Bitmap bitmap;
	private String path;
	private String fileName;
	private ImageView imageView;
	private Context ctx;
	private boolean isRoundedCorner = false;
	
	public AsyncIdentityHeadImage(Context ctx, String imageSize, ImageView imageView){
		this.ctx = ctx;
		this.imageView = imageView;
		path = Constant.HTTP.DATAPATH + "head_img" + File.separator + imageSize + File.separator;
	}

	@Override
	protected String doInBackground(String... params) {
		// Any second argument, whatever its value, turns on rounded corners.
		if(params.length >= 2)
			isRoundedCorner = true;
		try {
			// null, "null" or "0" means no image: bitmap stays null and fileName stays null, so
			// the returned path ends in "null".
			if(params[0] == null || params[0].equals("null") || params[0].equals("0"))
				;
			else{
				// Uses the last path segment plus ".png"; for example, "a/b/123" gives "123.png".
				fileName = params[0].split("/")[params[0].split("/").length - 1] + ".png";
				File file = new File(path + fileName);
				if(!file.exists()){
					// Always fetches the "small" variant, whatever imageSize is; "a/b/123" becomes
					// OLDHOST + "a/b/123/small/123.png".
					String imageUrl = Constant.HTTP.OLDHOST + params[0] + File.separator + "small" + File.separator + fileName;
					new File(path).mkdirs();
					URL url = new URL(imageUrl);
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream inputStream = conn.getInputStream();
					bitmap = BitmapFactory.decodeStream(inputStream);
					if(bitmap != null){
						new File(path + fileName).createNewFile();
						//並從中獲得文件輸出流  
						FileOutputStream out = null;
						out = new FileOutputStream(path + fileName);
						// The saved data is JPEG at quality 100, although the file name ends in
						// .png.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.close();
					}else{
						// If the download can't be decoded, nothing is written and the default
						// head is used.
						bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.head_1);
					}
				}else{
					bitmap = (BitmapFactory.decodeFile(path + fileName));
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path + fileName;
	}
	
	@Override
	protected void onPostExecute(String result) {
		// Also covers the no-image arguments and any exception in doInBackground.
		if(bitmap == null)
			bitmap = (BitmapFactory.decodeResource(ctx.getResources(), R.drawable.head_1));
		imageView.setImageBitmap(bitmap);
		if(isRoundedCorner)
			ImageViewUtil.setRoundedCornerBitmap(imageView);
	}
	
	/**
	 * fileName is set only in doInBackground, so this is meaningful only after the task has run.
	 */
	public String getImagePath() {
		return path + fileName;
	}
}
