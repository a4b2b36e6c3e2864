/*
 * Loads an identity's image into an ImageView, using a file under external storage at
 * zhjy/data/<identity_id>/<filename> as a cache. On a cache miss it downloads
 * <base>/<identity_id>.png, where the base URL is the first execute argument. It saves the image
 * only if it decodes, and shows it in onPostExecute.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import com.quatetix.zhjy.android.v2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncImageLoad extends AsyncTask<String, Void, String>{
	
	private long identity_id;
	private Context ctx;
	private Bitmap bitmap;
	private ImageView imageView;
	private String path;
	private String filename;
	
	public AsyncImageLoad(long identity_id, String filename, Context ctx, ImageView imageView){
		this.identity_id = identity_id;
		this.ctx = ctx;
		this.imageView = imageView;
		this.filename = filename;
		path = Environment.getExternalStorageDirectory() + File.separator + "zhjy" + File.separator + "data" + File.separator + this.identity_id + File.separator;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			File file = new File(path + filename);
			if(!file.exists()){
				new File(path).mkdirs();
				// For example, base "B" and identity 7 give "B/7.png"; the saved file uses the
				// constructor's filename, not this name.
				URL url = new URL(params[0] + File.separator +identity_id + ".png");
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream inputStream = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(inputStream);
				// 下载内容无法解码时不写文件
				if(bitmap != null){
					//並從中獲得文件輸出流  
					FileOutputStream out = null;
					out = new FileOutputStream(path + filename);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
				}
			}else{
				bitmap = (BitmapFactory.decodeFile(path + filename));
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			 // An I/O failure shows the default head; a malformed URL leaves bitmap null.
			 bitmap = (BitmapFactory.decodeResource(ctx.getResources(), R.drawable.head_1)); 
			e.printStackTrace();
		}
		return path + filename;
	}
	
	@Override
	protected void onPostExecute(String result) {
		// With no bitmap, the view keeps whatever image it already had.
		if(bitmap != null)
			imageView.setImageBitmap(bitmap);
	}
	
	public String getImagePath() {
		return path + filename;
	}

}
