/*
 * Starts MainActivity with CLEAR_TOP and the extra "flag" set to EXIT_APPLICATION.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import android.content.Context;
import android.content.Intent;

import com.quatetix.zhjy.android.v2.activity.MainActivity;

public class SysUtil {

    public static final int EXIT_APPLICATION=1;
    private Context mContext = null;

    public SysUtil(Context context) {
        this.mContext = context;
    }

    /**
     * 退出应用程序
     */
    public void exit() {
        Intent intent = new Intent();
        intent.setClass(mContext, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("flag", EXIT_APPLICATION);
        mContext.startActivity(intent);
    }
}
