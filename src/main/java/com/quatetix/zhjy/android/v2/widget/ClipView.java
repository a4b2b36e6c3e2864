/*
 * Overlays a translucent mask on everything outside a centered crop window and outlines that
 * window in white. The window is as tall as the view is wide and runs from SX to width minus EX
 * across, so it is not quite square.
 */
package com.quatetix.zhjy.android.v2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ClipView extends View{
    
    public static final int SX = 5;   
    public static final int EX = 5;   

    public ClipView(Context context) {
        super(context);
    }
    
    public ClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ClipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int width = this.getWidth();
        int height = this.getHeight();
        
        // 遮住居中正方形区域以外的部分
        Paint maskPaint = new Paint();
        maskPaint.setColor(0xaa000000);   
        // For a 480x800 view the top band covers y 0 to 160, and the side strips cover x 0 to 5
        // and 475 to 480 between y 160 and 640. The bottom band covers y 640 to 800, leaving a
        // 470x480 window.
        canvas.drawRect(0, 0, width, (height - width) / 2, maskPaint);
        canvas.drawRect(0, (height - width) / 2, SX, (height + width) / 2, maskPaint);
        canvas.drawRect(width - EX, (height - width) / 2, width, (height + width) / 2, maskPaint);
        canvas.drawRect(0, (height + width) / 2, width, height, maskPaint);
        
        // 正方形区域的白色边框
        Paint borderPaint = new Paint();  
        borderPaint.setColor(Color.WHITE);  
        canvas.drawLine(SX, (height - width) / 2, width - EX, (height - width) / 2, borderPaint);  
        canvas.drawLine(SX, (height - width) / 2, SX, (height + width) / 2, borderPaint);  
        canvas.drawLine(SX, (height + width) / 2, width - EX, (height + width) / 2, borderPaint);  
        canvas.drawLine(width - EX, (height - width) / 2, width - EX, (height + width) / 2, borderPaint);  
    }

}
