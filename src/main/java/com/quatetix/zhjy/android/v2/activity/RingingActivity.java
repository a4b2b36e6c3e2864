/*
 * Edits the global notification settings: vibrate and sound switches and the default ringtone
 * index, all kept in the "client_preferences" SharedPreferences. setUpView loads the stored values
 * into the widgets. The ringtone dialog previews choices through one MediaPlayer field and changes
 * checkIndex when OK is pressed. Only the save button writes the values back, so leaving through
 * back or the back button discards any changes.
 */
package com.quatetix.zhjy.android.v2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class RingingActivity extends Activity implements View.OnClickListener{
	//全局初始化
	MainApplication application;
	//控件初始化
	private ToggleButton shake_toggleButton, ring_toggleButton;
	private Button back_btn, setting_ringing_btn;
	private Button midi_select_value;
	private TextView title;
	private MediaPlayer mp=new MediaPlayer();
	private SharedPreferences sharedPrefs;
	//铃声列表
	private List<String> ringTitles=new ArrayList<String>();
    private List<String> ringUris=new ArrayList<String>();
	/**
	 * Ringtone titles as an array for the dialog; index i matches entry i of ringUris.
	 */
	private String[] items;
	
	/**
	 * Ringtone index, read from SETTINGS_SOUND_VOICE as a string and written back the same way; it
	 * also preselects the dialog row.
	 */
	private int checkIndex;
	/**
	 * Row tapped in the open dialog; -1 means nothing was picked or the preview failed, so OK
	 * keeps checkIndex.
	 */
	private int mSingleChoiceID = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ringing);
		application = (MainApplication)getApplication();
		// Must come before setUpView, which indexes items with the stored checkIndex.
		getRingtoneList();
		sharedPrefs=getSharedPreferences("client_preferences", MODE_PRIVATE);
		setUpView();
		setUpListener();
	}
	
	private void getRingtoneList(){
    	ringTitles=application.getRingTitles();
    	ringUris=application.getRingUris();
    	items=ringTitles.toArray(new String[ringTitles.size()]);
	}

	private void setUpView() {
	    // Defaults to "0", the first ringtone, when nothing is stored yet.
	    checkIndex=Integer.parseInt(sharedPrefs.getString("SETTINGS_SOUND_VOICE", "0"));
		back_btn = (Button) findViewById(R.id.back);
		setting_ringing_btn = (Button) findViewById(R.id.setting_ringing_btn);
		shake_toggleButton = (ToggleButton) findViewById(R.id.shake_toggleButton);
		ring_toggleButton = (ToggleButton) findViewById(R.id.ring_toggleButton);
		midi_select_value = (Button) findViewById(R.id.midi_select_value);
		title= (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.message_ringing_title));
		midi_select_value.setText(items[checkIndex]);
		//振动和声音状态设置
		shake_toggleButton.setChecked(sharedPrefs.getBoolean("SETTINGS_VIBRATE_ENABLED", false));
		ring_toggleButton.setChecked(sharedPrefs.getBoolean("SETTINGS_SOUND_ENABLED", true));
		midi_select_value.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialog();
			}
		});
	}

	private void setUpListener(){
		back_btn.setOnClickListener(this);
		setting_ringing_btn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			Utils.exitAnim(RingingActivity.this);
			break;
		case R.id.setting_ringing_btn:
			SharedPreferences.Editor editor=sharedPrefs.edit();
			// Saving also turns notifications on, alongside the three values from this screen.
			editor.putBoolean("SETTINGS_NOTIFICATION_ENABLED", true);
			editor.putBoolean("SETTINGS_SOUND_ENABLED", ring_toggleButton.isChecked());
			editor.putBoolean("SETTINGS_VIBRATE_ENABLED", shake_toggleButton.isChecked());
			editor.putString("SETTINGS_SOUND_VOICE", String.valueOf(checkIndex));
			// commit writes synchronously, so the values are stored before the screen closes.
			editor.commit();
			Utils.showToast(RingingActivity.this, "铃音设置成功！");
			finish();
			Utils.exitAnim(RingingActivity.this);
			break;
		default:
			break;
		}
	}
	
	private void showDialog(){
		// Reset on each opening, so pressing OK without tapping a row keeps the current index.
		mSingleChoiceID = -1;
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("请选择");
		builder.setSingleChoiceItems(items, checkIndex, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				mSingleChoiceID = which;
				playRing(which);
			}
		});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mSingleChoiceID >=0) {
					midi_select_value.setText(items[mSingleChoiceID]);	
					checkIndex=mSingleChoiceID;
				}
				// Release stops the preview, and a new player replaces it for the next playRing
				// and for onDestroy.
				if (mp!=null) {
					 mp.release();
					 mp=new MediaPlayer();
				}
			}
		});
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mp!=null) {
					 mp.release();
					 mp=new MediaPlayer();
				}
			}
		} );
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Dismissing with back or an outside touch lands here; playback is stopped before
				// release.
				if (mp!=null) {
					if (mp.isPlaying()) {
						mp.stop();
					}
					mp.release();
					mp=new MediaPlayer();
		        }
			}
		});
		
		AlertDialog ad=builder.create();
		ad.show();
	}
	
	/**
	 * Releases the old player and builds one for ringUris[position]: exactly ten digits are parsed
	 * as a raw resource id, and anything else as a Uri. If MediaPlayer.create returns null,
	 * setLooping throws into the second catch, which clears mSingleChoiceID, shows a toast, and
	 * puts a fresh idle player in mp.
	 */
	private void playRing(int position){
		try {
			      mp.release();
				String uriString=ringUris.get(position);
				String pattern="^\\d{10}$";
				boolean isMatch = Pattern.matches(pattern, uriString);
				if (isMatch) {
					mp=MediaPlayer.create(this, Integer.parseInt(uriString));	
				}else {
					mp=MediaPlayer.create(this, Uri.parse(uriString));
				}
				mp.setLooping(false);
				mp.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}catch (Exception e) {
				mSingleChoiceID = -1;
				Utils.showToast(RingingActivity.this, "此系统文件已被删除");
				mp=new MediaPlayer();
				e.printStackTrace();
			}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Utils.exitAnim(RingingActivity.this);
	}

	@Override
	protected void onDestroy() {
		// Releases the preview player so playback stops with the screen.
		if (mp!=null) {
			mp.release();
		}
		super.onDestroy();
	}
}
