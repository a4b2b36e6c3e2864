/*
 * Turns face codes in text into pictures by laying ImageSpans over each code's characters, using
 * the code-to-drawable map in Constant.Faces.DATA; the characters themselves stay unchanged. The
 * TextView, EditText and String converters run the same scan on different sources, and the
 * TextView one can also make web links clickable. deleteEmotionForEditText acts as a backspace
 * that removes a whole face at once and then rescans the field.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 类的介绍：表情统一处理
 */
public class EmotionUtils {

    public static final String FACE_START = "<img src=\"";
    public static final String FACE_END= "\">";
    
    /**
     * For each code, indexOf resumes one character past the previous match, so every occurrence
     * gets its own 32x32, bottom-aligned picture. Example: in "hiU0001F604" the code is found at 2
     * and a span covers 2 to 11; the next search, from 3, finds nothing. Blank text gets no spans.
     */
    public static void convertEmotionForTextView(TextView textView,boolean isOpenBrowser){
        String text = textView.getText().toString();
        Iterator<String> key = Constant.Faces.DATA.keySet().iterator();
        SpannableString ss = new SpannableString(text);
        while(key.hasNext()){
            String code = key.next();
            if(text == null || text.trim().equals("")){
                break;
            }            
            int start = 0;
            int end_flag = 0;
            while(end_flag >= 0){
                start = text.indexOf(code,end_flag);
                if(start < 0){//查找完一个后退出循环
                    break;
                }
                end_flag = start + 1;
                Drawable d = textView.getResources().getDrawable(Constant.Faces.DATA.get(code));
                d.setBounds(0, 0, 32, 32);
                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                ss.setSpan(span, start, start + code.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
        }
        //让网页链接支持点击
        if(isOpenBrowser){
            Pattern pattern = Pattern.compile("(http://|https://|www.){1}[\\w\\.\\-/:]+");
            Matcher matcher = pattern.matcher(text);
            while(matcher.find()){
                // A link found by its "www." start gets a scheme, or no activity can open it.
                String url = matcher.group().startsWith("http") ? matcher.group() : "http://" + matcher.group();
                ss.setSpan(new URLSpan(url), matcher.start(), matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Without LinkMovementMethod the URLSpans are drawn but do not respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
       
        textView.setText(ss);
    }
    /**
     * Runs the same scan as the TextView version, without links; setText replaces the field's
     * content, so the old spans are dropped and rebuilt from the plain text.
     */
    public static void convertEmotionForEditText(EditText editView){
        String text = editView.getText().toString();
        Iterator<String> key = Constant.Faces.DATA.keySet().iterator();
        SpannableString ss = new SpannableString(text);
        while(key.hasNext()){
            String code = key.next();
            if(text == null || text.trim().equals("")){
                break;
            }            
            int start = 0;
            int end_flag = 0;
            while(end_flag >= 0){
                start = text.indexOf(code,end_flag);
                if(start < 0){//查找完一个后退出循环
                    break;
                }
                end_flag = start + 1;
                Drawable d = editView.getResources().getDrawable(Constant.Faces.DATA.get(code));
                d.setBounds(0, 0, 32, 32);
                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                ss.setSpan(span, start, start + code.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
        }
       
        editView.setText(ss);

    }
    
    /**
     * Wraps a single code in a span that shows its picture, ready to be inserted into a field.
     * code must be a key of Faces.DATA; otherwise get returns null and unboxing it throws
     * NullPointerException.
     */
    public static CharSequence convertEmotionForEditText(String code,Context ctx){
        SpannableString ss = new SpannableString(code);
        Drawable d = ctx.getResources().getDrawable(Constant.Faces.DATA.get(code));
        d.setBounds(0, 0, 32, 32);
        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
        ss.setSpan(span, 0, code.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }
    
    /**
     * If an ImageSpan ends exactly at the cursor, that whole face is removed. Example: in
     * "aU0001F604" with the cursor at 10, the span from 1 to 10 ends there and only "a" remains.
     * Afterwards the cursor moves to the end of the text, wherever it was before.
     */
    public static void deleteEmotionForEditText(EditText message_content){
        Spanned span = message_content.getText();
        ImageSpan[] imageSpans = span.getSpans(0, span.length(), ImageSpan.class);
        
        int selectEnd = message_content.getSelectionEnd();
        if(imageSpans != null && imageSpans.length > 0){
            boolean deleted = false;
            for(int i = 0; i < imageSpans.length; i++){
                ImageSpan imageSpan = imageSpans[i];
                int start = span.getSpanStart(imageSpan);
                int end = span.getSpanEnd(imageSpan);
                if(end == selectEnd){
                    message_content.getText().removeSpan(imageSpan);
                    // The face's code goes with its picture.
                    message_content.getText().delete(start, end);
                    deleted = true;
                    break;
                }
            }
            // No face ends at the cursor: the single character before it goes, as with no faces.
            if(!deleted && selectEnd > 0){
                message_content.getText().delete(selectEnd - 1, selectEnd);
            }
            // Rescanning the plain text drops any picture whose code was cut by the one-character
            // delete, so no picture stays over a broken code.
            convertEmotionForEditText(message_content);
            
            
        }else{
            if(message_content.getText().toString().length() > 0 && selectEnd > 0){
                message_content.getText().delete(selectEnd - 1, selectEnd);
            }
        }
        message_content.setSelection(message_content.getText().length());

    }
    
    /**
     * Returns the spans instead of setting them on a view, using the same scan and blank-text rule
     * as above.
     */
    public static SpannableString convertEmotionFromString(Context ctx,String text){
        Iterator<String> key = Constant.Faces.DATA.keySet().iterator();
        SpannableString ss = new SpannableString(text);
        while(key.hasNext()){
            String code = key.next();
            if(text == null || text.trim().equals("")){
                break;
            }            
            int start = 0;
            int end_flag = 0;
            while(end_flag >= 0){
                start = text.indexOf(code,end_flag);
                if(start < 0){//查找完一个后退出循环
                    break;
                }
                end_flag = start + 1;
                Drawable d = ctx.getResources().getDrawable(Constant.Faces.DATA.get(code));
                d.setBounds(0, 0, 32, 32);
                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                ss.setSpan(span, start, start + code.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
        }        
        return ss;
    }
    
}
