package com.quatetix.zhjy.android.v2.activity.message.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.R;

/**
 * Option dialog whose four buttons are public, so the caller attaches their click handlers after
 * construction.
 */
public class MessageListDialog  extends Dialog{
    private Context mContext=null;
    public TextView deleteButton;
    public TextView zhuanfaButton;
    public TextView tixingButton;
    
    public TextView copyButton;
    public MessageListDialog(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
        setContentView(R.layout.message_list_dialog);

       deleteButton = (TextView) findViewById(R.id.message_list_dialog_delete);
       zhuanfaButton = (TextView) findViewById(R.id.message_list_dialog_zhuanfa);
       tixingButton = (TextView) findViewById(R.id.message_list_dialog_tixing);
       copyButton = (TextView) findViewById(R.id.message_list_dialog_copy);
       
    }

    /**
     * visibility is a View visibility constant such as View.VISIBLE or View.GONE. It is applied to
     * both the button and its container layout, so hiding one leaves no empty row.
     */
    public void setZhuanFaButton(int visibility){
    	zhuanfaButton.setVisibility(visibility);
    	LinearLayout linear = (LinearLayout) findViewById(R.id.linear_zhuangfa);
    	linear.setVisibility(visibility);
    }
    public void setDeleteButton(int visibility){
    	deleteButton.setVisibility(visibility);
    	LinearLayout linear = (LinearLayout) findViewById(R.id.linear_delete);
    	linear.setVisibility(visibility);
    }
}
