/*
 * Gives Html the same resource drawable, sized 32x32, for every image tag, whatever its source
 * attribute says.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * 类的介绍：Html文本中增加表情
 */
public class ImageGetterImp implements Html.ImageGetter{
    
    public int resId;
    public Context ctx;
    
    public ImageGetterImp(int resId,Context ctx){
        this.resId = resId;
        this.ctx = ctx;
    }

    @Override
    public Drawable getDrawable(String source) {
        // source is ignored, so every image in the HTML shows resId.
        Drawable d = ctx.getResources().getDrawable(this.resId);
        d.setBounds(0, 0, 32, 32);
        return d;
    }

}
