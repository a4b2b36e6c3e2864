/*
 * Caches head-image drawables in two levels. The first is a synchronized map of soft references
 * keyed by the composed image URL; the second is files under DATAPATH/head_img/<size>/. On a miss
 * in both, the image is downloaded on a fixed pool of five threads. loadDrawable returns a
 * drawable immediately only on a hit. Otherwise it returns null and later calls the callback
 * through the Handler, on the thread that created this loader.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoader {
	/**
	 * Soft references can be cleared under memory pressure; cleared entries stay in the map until
	 * overwritten or until clearCache runs.
	 */
	public Map<String, SoftReference<Drawable>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
	private ExecutorService executorService = Executors.newFixedThreadPool(5); // 固定五个线程来执行任务 
	/**
	 * Bound to the Looper of the constructing thread, so the loader must be created on a thread
	 * that has one.
	 */
	private final Handler handler = new Handler(); 
	public Drawable loadDrawable(final String imageUrl, final String imageSize, final ImageCallback callback){
		// These values return null and never trigger the callback.
		if( (imageUrl == null) || "0".equals(imageUrl) || "null".equals(imageUrl))
			return null;
		String[] imageNames = imageUrl.split("/");
		String name = imageNames[imageNames.length - 1];
		// For example, imageUrl "x/y/55" with size "small" gives OLDHOST + "x/y/55/small/55.png".
		final String image_url = Constant.HTTP.OLDHOST + imageUrl + File.separator + imageSize + File.separator + name + ".png";
		if (imageCache.containsKey(image_url)) {
			SoftReference<Drawable> softReference = imageCache.get(image_url);
			// A cleared reference falls through to the disk check.
			if (softReference.get() != null) {
				return softReference.get();
			}
		}
		String sdcard_path = Constant.HTTP.DATAPATH + "head_img" + File.separator + imageSize + File.separator
				+ name + ".png";
		File file = new File(sdcard_path);
		if(file.exists()){
            Drawable drawable = BitmapDrawable.createFromPath(sdcard_path);
            // A file that fails to decode falls through to a download.
            if(drawable != null){
    			SoftReference<Drawable> softReference = new SoftReference<Drawable>(drawable);
    			imageCache.put(image_url, softReference);
    			return softReference.get();
            }
		}
		// A failed download or a null decode reaches the callback as null.
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				Drawable loaded = null;
				try {
					// loadImageFromUrl wraps every failure in a RuntimeException; catching it here
					// lets the callback still run.
					loaded = loadImageFromUrl(image_url, imageSize);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				final Drawable drawable = loaded;
				if(drawable != null)
					imageCache.put(image_url, new SoftReference<Drawable>(drawable));
				// The callback always runs on the Handler's thread, receiving null on failure.
				handler.post(new Runnable() {
					public void run() {
						callback.imageLoaded(drawable);
					}
				});
			}
		});
		return null;
	}
	
	/**
	 * Uses imageUrl as given, both as the download URL and as the cache key. An exception thrown
	 * inside the task is held in the Future that submit returns, and that Future is dropped.
	 */
	public void setImageCache(final String imageUrl, final String imageSize){
		executorService.submit(new Runnable() {  
	        @Override  
	        public void run() {  
	            try {  
	                Drawable drawable = loadImageFromUrl(imageUrl, imageSize);  
	                imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));  
	            } catch (Exception e) {  
	                throw new RuntimeException(e);  
	            }  
	        }  
	    });
	}
	
	public void clearCache() {  
        imageCache.clear();  
    }  
	
	/**
	 * Downloads the image, saves a JPEG copy named after the last URL segment (for example
	 * "55.png" in the example above), and caches it under the full URL.
	 */
	protected Drawable loadImageFromUrl(String imageUrl, String imageSize) { 
		try {
			InputStream in = new URL(imageUrl).openStream();
			Drawable drawable = Drawable.createFromStream(in, "image.png");
			in.close();
			if(drawable != null){
				String base = Environment.getExternalStorageDirectory() + File.separator + "zhjy" + File.separator + "data" + File.separator + "head_img" + File.separator + imageSize + File.separator;
				File file = new File(base);
				file.mkdirs();
				String[] imagePaths = imageUrl.split("/");
				String name = imagePaths[imagePaths.length - 1];
				Bitmap bitmap = Utils.drawableToBitmap(drawable);
				new File(base + name).createNewFile();
				FileOutputStream out = new FileOutputStream(base + name);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				// loadDrawable's worker then puts a fresh reference under the same key.
				imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				out.flush();
				out.close();
			}
			return drawable; 
		} catch (Exception e) {  
            // Any failure, including a file write after a successful decode, is rethrown, so the
            // decoded drawable is not returned.
            throw new RuntimeException(e);   
        } 
	} 
	
	public interface ImageCallback{
		public void imageLoaded(Drawable drawable);
	}
}
