/*
 * Displays a bitmap loaded from a file and lets callers turn it in quarter turns and scale it up
 * or down. Every change is appended to one Matrix. Both onDraw and save build a fresh bitmap from
 * the unchanged source through that matrix, so what is saved matches what is shown.
 */
package com.quatetix.zhjy.android.v2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.quatetix.zhjy.android.v2.activity.util.Utils;

public class ImageViewRotate extends View{

    private Bitmap bitmap;
    private Matrix matrix = new Matrix();
    private Paint paint;
    private float scale = 1;
    private int rotate = 0;
    private Context ctx;

    public ImageViewRotate(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(bitmap != null) {
        	try {
        		// The result is sized to the transformed image and drawn from the top-left, so a
        		// 90 degree turn of a 200x100 source gives 100x200. A new copy is made on every
        		// draw; running out of memory shows a toast through the context from setSrc
        		// instead.
        		Bitmap tempBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        		canvas.drawBitmap(tempBitmap, 0, 0, paint);
        	} catch (OutOfMemoryError e) {
        		Utils.showToast(ctx, "\u5df2\u7ecf\u6700\u5927\u4e86,\u4eb2");
			}
        }
        super.onDraw(canvas);
    }
    
    public void setSrc(String path, Context ctx) {
    	this.ctx = ctx;
        // decodeFile returns null for an unreadable file, and onDraw then draws nothing.
        bitmap = BitmapFactory.decodeFile(path);
        postInvalidate();
    }
    
    public void setRotate() {
    	// Four calls bring the image back to its starting orientation.
    	matrix.postRotate(90);
    	postInvalidate();
    }
    
    public void setBig() {
    	// scale is always 1, so each call multiplies the size by 1.25 and setSmall by 0.75. One
    	// of each gives 0.9375, not the original size.
    	matrix.postScale((float) (scale * 1.25)  , (float) (scale * 1.25));
    	postInvalidate();
    }
    
    public void setSmall() {
    	matrix.postScale((float) (scale * 0.75)  , (float) (scale * 0.75));
    	postInvalidate();
    }
    
    public Bitmap save() {
    	return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
   




}
