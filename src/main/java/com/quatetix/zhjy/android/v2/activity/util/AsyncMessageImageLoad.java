/*
 * Shows one message image in an ImageView, backed by a file cache under a per-identity folder on
 * external storage. doInBackground decodes the cached file if it exists. Otherwise it downloads
 * from the URL in params[0], decodes it, and writes it back as a JPEG. onPostExecute runs on the
 * UI thread, sets the bitmap when one was produced, and hides the progress view in every case.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncMessageImageLoad extends AsyncTask<String, Void, String>{

	private String filename;
	private ImageView imageView;
	private String path;
	private String identity_id;
	private Context ctx;
	private Bitmap bitmap;
	private View progressBar;
	
	public AsyncMessageImageLoad(String identity_id,String filename,Context ctx,ImageView imageView,View progressBar){
		this.identity_id = identity_id;
		this.ctx = ctx;
		this.imageView = imageView;
		this.filename = filename;
		// path has no trailing separator and filename is appended directly, so filename must start
		// with a separator to land inside the identity folder. Example: identity "42" and filename
		// "/a.jpg" give ".../data/42/a.jpg".
		this.path = Environment.getExternalStorageDirectory()+File.separator+"zhjy"+File.separator+"data"+File.separator+this.identity_id;
		this.progressBar = progressBar;
	}
	@Override
	protected String doInBackground(String... params) {
		try {
			File file = new File(path+filename);
			// A cached file is reused without any check that it matches the URL.
			if(file.exists()){
				bitmap = BitmapFactory.decodeFile(path+filename);
			}else{
				URL url = new URL(params[0]);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream inputStream = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
				conn.disconnect();
				// decodeStream returns null for data it cannot decode; nothing is cached then, and
				// the view is left unchanged.
				if(bitmap != null){
					// Creates the identity folder if needed; the return value is not checked.
					new File(path).mkdirs();
					FileOutputStream out = new FileOutputStream(path+filename);
					try {
						// The image is re-encoded as JPEG at quality 100, whatever format was
						// downloaded.
						bitmap.compress(Bitmap.CompressFormat.JPEG,100, out);
					} finally {
						out.close();
					}
				}
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The path is returned even when loading failed, so callers cannot tell success from this
		// value.
		return path+filename;
	}
	
	@Override
	protected void onPostExecute(String result) {
		if(bitmap!=null){
			imageView.setImageBitmap(bitmap);
		}
		progressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Same path that doInBackground reads and writes; the file there may not exist yet.
	 */
	public String getImagePath(){
		return path + filename;
	}

}
