/*
 * Catches crashes for the whole process once init has installed it as the default uncaught
 * exception handler, keeping the handler it replaced. On a crash it appends a timestamped stack
 * trace to logs/error.log under Constant.HTTP.BASEURL. It then either records the crash in the
 * XIAOYU preferences and hands it to the previous handler, or, if there was none, waits and kills
 * the process. sendEmail attaches that log to a share intent, and handleException runs it on a new
 * Looper thread.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.quatetix.zhjy.android.v2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String    TAG               = "UncaughtExceptionHandler";

    private static CrashHandler   instance;
    private static CrashHandler   mInstance;
    // 系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    // 程序的Context对象
    private Context               mContext;
    String               logdir;

    /**
     * Creates the single instance on the first call; the handler does nothing until init is called
     * on it.
     */
    public static CrashHandler getInstance() {
        if (instance == null)
            instance = new CrashHandler();
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (Environment.getExternalStorageDirectory() != null) {
            logdir = Constant.HTTP.BASEURL + "logs";
            File file = new File(logdir);
            if (!file.isDirectory()) {
                boolean mkSuccess = file.mkdirs();
                // mkdirs is tried a second time if the first call fails; if both fail, opening the
                // file below throws FileNotFoundException and control lands in the catch block.
                if (!mkSuccess) {
                    file.mkdirs();
                }
            }
            try {
                // Append mode keeps the entries from earlier crashes; each new entry starts with
                // the date and time, so entries can be told apart.
                PrintWriter print = new PrintWriter(new FileOutputStream(logdir + File.separator + "error.log", true));

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                print.println(format.format(new Date()) + "\n");
                print.println();
                ex.printStackTrace(print);
                print.println();
                print.flush();
                print.close();

            } catch (IOException e) {

                Log.e("crash handler", "load file failed...", e.getCause());
            }
        }
        if (mDefaultHandler != null) {

            // commit writes the flag and message synchronously, so both are stored before the
            // previous handler takes over.
            SharedPreferences prefs = mContext.getSharedPreferences(Constant.XIAOYU, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(Constant.XIAOYU_ERROR_REPORT, true);
            edit.putString(Constant.XIAOYU_ERROR_CONTENT, ex.getLocalizedMessage());
            edit.commit();
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // With no previous handler, the thread sleeps 30 seconds; then the package is
                // restarted, its background processes are killed, and finally this process is
                // killed.
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                Log.e(TAG, "Error : ", e);
            }
            String packName = mContext.getPackageName();
            ActivityManager activityMgr = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            activityMgr.restartPackage(packName);
            activityMgr.killBackgroundProcesses(packName);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Always returns true, even for null. On a new thread it reads the stored user id, prepares a
     * Looper and calls sendEmail; userid+"" gives "null" when no id is stored, and Looper.loop
     * then blocks that thread.
     */
    private boolean handleException(final Throwable ex) {
        if (ex == null) {
            return true;
        }
        new Thread() {
            @Override
            public void run() {
                SharedPreferences prefs = mContext.getSharedPreferences(Constant.XIAOYU, Context.MODE_PRIVATE);
                String userid = prefs.getString(Constant.USERID, null);
                Looper.prepare();
                sendEmail(mContext, userid+"");
                Looper.loop();
            }
        }.start();
        return true;
    }

    /**
     * Must run before any crash: uncaughtException needs mContext, and the previous handler is
     * saved before this one replaces it.
     */
    public void init(Context context) {
        mContext = context;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    private void sendEmail(Context ctx,String reason) {

        String subject = "小雨问题反馈";
        final String address = "feedback@mail.example";
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        
        String[] email = { address };
        Utils.debug("33333333333333333");
        intent.putExtra(Intent.EXTRA_EMAIL, email);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, reason);
        intent.putExtra(Intent.EXTRA_STREAM, getErrorLogUri(ctx));
        intent.setType("application/octet-stream");
        ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.app_name)));
    }

    /**
     * logdir is set only in uncaughtException; before the first crash it is null, so the path
     * starts with "null".
     */
    private Uri getErrorLogUri(Context ctx) {
        String logfile = logdir + File.separator + "error.log";
        Uri uri = Uri.fromFile(new File(logfile));
        return uri;
    }
}
