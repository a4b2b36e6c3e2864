/*
 * Launch screen that starts WelcomeActivity each time it resumes, and finishes itself when it is
 * started or sent a new intent whose int extra "flag" equals 1.
 */
package com.quatetix.zhjy.android.v2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quatetix.zhjy.android.v2.R;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
    
    
    @Override 
    protected void onStart(){
    	Intent intent = getIntent();
    	int flag = intent.getIntExtra("flag", 0);
		if (flag == 1) {
			finish();
		}
		super.onStart();
    }
    
    @Override
	protected void onResume() {
		// Because this is in onResume, WelcomeActivity opens again each time this screen returns
		// to the foreground, unless a flag of 1 has finished it first.
		Intent mIntent = new Intent();
		mIntent.setClass(this, WelcomeActivity.class);
		startActivity(mIntent);
		super.onResume();
	}
    
    @Override
	protected void onNewIntent(Intent intent) {
		int flag = intent.getIntExtra("flag", 0);
		if (flag == 1) {
			finish();
		}
		super.onNewIntent(intent);
	}
}
