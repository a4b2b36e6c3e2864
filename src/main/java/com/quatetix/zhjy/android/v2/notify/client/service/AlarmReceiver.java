/*
 * Turns an alarm broadcast into the alarm alert screen by copying its action and its title, ring,
 * voice, bee and noticeId string extras into an intent for AlarmAlertActivity. Any missing extras
 * are passed on as null.
 */
package com.quatetix.zhjy.android.v2.notify.client.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quatetix.zhjy.android.v2.activity.AlarmAlertActivity;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String title =  intent.getStringExtra("title");
		String ring =  intent.getStringExtra("ring");
		String voice =  intent.getStringExtra("voice");
		String bee =  intent.getStringExtra("bee");
		String noticeId =  intent.getStringExtra("noticeId");
		Intent thisIntent = new Intent(context,AlarmAlertActivity.class);
		// A receiver has no activity task of its own, so the activity must start in a new task.
		thisIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		thisIntent.setAction(intent.getAction());
		thisIntent.putExtra("title", title);
		thisIntent.putExtra("ring", ring);
		thisIntent.putExtra("voice", voice);
		thisIntent.putExtra("bee", bee);
		thisIntent.putExtra("noticeId", noticeId);
		context.startActivity(thisIntent);
	}
}
