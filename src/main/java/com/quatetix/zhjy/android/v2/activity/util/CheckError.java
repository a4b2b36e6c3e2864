/*
 * Offers to report a previously recorded error by email. process reads the "is_report" flag from
 * the "zhjy" preferences. If the flag is set, it shows a dialog whose send button opens an email
 * chooser with the stored "error_content" text and a log file attached. The flag is cleared right
 * after the dialog is shown, so each recorded error prompts once.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.quatetix.zhjy.android.v2.R;

import java.io.File;

public class CheckError {
	/**
	 * Holds the value read by the last process call.
	 */
	private boolean flag = false;
	private Context ctx;
	
	public CheckError(Context ctx){
		this.ctx = ctx;
	}
	
	public boolean getErrorFlag(){
		// Defaults to false when the key was never written.
		SharedPreferences preferences = ctx.getSharedPreferences("zhjy", Context.MODE_PRIVATE);
		return preferences.getBoolean("is_report", false);
	}
	
	public void process(){
		flag = getErrorFlag();
		if(flag){
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			
			builder.setTitle("智慧教育异常信息");
			builder.setMessage("程序检测到你的应用出现异常，请通过Email反馈给我们，我们对你的支持表示感谢！");
			builder.setPositiveButton("发送", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The error text is read when the button is clicked, not when the dialog was
					// built.
					sendEmail(ctx,ctx.getSharedPreferences("zhjy", Context.MODE_PRIVATE).getString("error_content", ""));
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("忽略", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			builder.show();
			
			// Cleared as soon as the dialog is shown, whichever button is pressed later; commit
			// writes synchronously.
			ctx.getSharedPreferences("zhjy", Context.MODE_PRIVATE).edit().putBoolean("is_report", false).commit();
		}
	}
	
	private void sendEmail(Context ctx,String body){
		String subject = "智慧教育问题反馈";
		String address = "feedback@mail.example";
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		String[] recipients = new String[] { address };
		intent.putExtra(Intent.EXTRA_EMAIL, recipients);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		// Attaches a file URI built from a fixed path; the file is attached as named, even if it
		// is absent.
		intent.putExtra(Intent.EXTRA_STREAM, getErrorLogUri(ctx));
		intent.setType("application/octet-stream");
		// The chooser lets the user pick any app that handles ACTION_SEND for this type.
		ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.app_name)));
	}
	
	private Uri getErrorLogUri(Context ctx) {
		// The log path is Constant.HTTP.BASEURL followed by logs/error.log.
		String path = Constant.HTTP.BASEURL+"logs"+File.separator+"error.log";
		Uri uri = Uri.fromFile(new File(path));
		return uri;
	}
}
