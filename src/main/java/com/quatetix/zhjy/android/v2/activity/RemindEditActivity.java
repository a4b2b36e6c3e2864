/*
 * Lets the user create or edit a single reminder: its text, date and time, vibrate and ring
 * switches, and a ringtone chosen from the application's shared ringtone lists. onCreate either
 * loads an existing notice named by the "noticeId" extra or pre-fills the text from the "content"
 * extra. dateAndTime is the one Calendar that the pickers, the labels, validation and saving all
 * read and write. Saving goes through Remind: it updates when a notice was loaded and inserts
 * otherwise, then returns RESULT_OK. One MediaPlayer field previews ringtones and is released and
 * replaced whenever a preview ends or the dialog closes.
 */
package com.quatetix.zhjy.android.v2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.util.EmotionUtils;
import com.quatetix.zhjy.android.v2.activity.util.Remind;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.database.imp.DBAdapter;
import com.quatetix.zhjy.android.v2.entity.Notify;
import com.quatetix.zhjy.android.v2.entity.User;
import com.quatetix.zhjy.android.v2.widget.SmiliesEditText;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class RemindEditActivity extends Activity implements View.OnClickListener{
	//全局初始化
	MainApplication application;
	//本地数据库
	private Notify notify;
	/**
	 * Performs the insert and the update of notices in saveNotice; it is built in setUpViews.
	 */
	private Remind remind;
	//控件初始化
	private TextView title,date_textView_remind,time_textView_remind;
	private Button head_btn_left,head_btn_rigth;
	private SmiliesEditText content_editText_remind;
	private ToggleButton shake_toggleButton_remind,ring_toggleButton_remind;
	private TextView midi_select_textView_remind;
	//用户相关
	private User user;
	private String user_id;
	//Midi铃声
	private List<String> ringTitles=new ArrayList<String>();
	private List<String> ringUris=new ArrayList<String>();
	/**
	 * Ringtone titles as an array for the choice dialog; index i matches entry i of ringUris, and
	 * that index is what gets stored as the voice value.
	 */
	private String[] items;
	/**
	 * Row tapped in the open dialog; -1 means nothing was picked or the preview failed, so OK
	 * leaves selectVoiceId unchanged.
	 */
	private int mSingleChoiceID = -1;
	/**
	 * Chosen ringtone index; it is saved as the voice string, preselects the dialog row, and
	 * starts at the first entry.
	 */
	private int selectVoiceId=0;
	private MediaPlayer mp=new MediaPlayer();
	//时间
	private SimpleDateFormat fmt=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	DateFormat fmtDate = DateFormat.getDateInstance(); 
	DateFormat fmtTime = DateFormat.getTimeInstance();
	/**
	 * The reminder's moment, starting at the current time; the picker listeners write into it, the
	 * two labels render it, and validate and saveNotice read it.
	 */
	Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
	
	DatePickerDialog.OnDateSetListener dateSetListener =new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker clickView, int year,
				int monthOfYear, int dayOfMonth) {
			// The picker's month is zero-based like Calendar.MONTH, so it is stored unchanged; the
			// hour and minute already held are kept.
			dateAndTime.set(Calendar.YEAR, year);
			dateAndTime.set(Calendar.MONTH, monthOfYear);
			dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			updateDateLabel();
		}
	};

	TimePickerDialog.OnTimeSetListener timeSetListener=new TimePickerDialog.OnTimeSetListener() {
		
		@Override
		public void onTimeSet(TimePicker clickView, int hourOfDay, int minute) {
			dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
			dateAndTime.set(Calendar.MINUTE, minute);
			// Seconds come from the current clock rather than being zeroed, so picking 08:15 while
			// the clock reads 10:02:37 stores 08:15:37.
			dateAndTime.set(Calendar.SECOND, new Date().getSeconds());
			updateTimeLabel();
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remind_edit);
		//获取值
		Intent thisIntent=getIntent();
		// A non-null noticeId selects edit mode; content is only used when creating a new
		// reminder.
		String noticeId=thisIntent.getStringExtra("noticeId");
		String content=thisIntent.getStringExtra("content");
		//初始化
		application = (MainApplication)getApplication();
		//取得铃声
		getRingtoneList();
		//获取控件
		setUpViews();
		setUpListeners();
		//编辑情况
		if (noticeId!=null) {
			getNoticeById(noticeId);
		}else{
			if (content!=null) {
				content_editText_remind.getText().append(content);
				EmotionUtils.convertEmotionForEditText(content_editText_remind);
			}
			// With no notice to load, both labels show the current time that dateAndTime was
			// created with.
			updateDateLabel();
			updateTimeLabel();
		}
	}
	
    private void getRingtoneList(){
    	ringTitles=application.getRingTitles();
    	ringUris=application.getRingUris();
    	items=ringTitles.toArray(new String[ringTitles.size()]);
    }

	private void setUpViews() {
		head_btn_left = (Button) findViewById(R.id.head_btn_left);
		head_btn_rigth = (Button) findViewById(R.id.head_btn_rigth);
		title = (TextView) findViewById(R.id.head_title);
		content_editText_remind = (SmiliesEditText) findViewById(R.id.content_editText_remind);
		date_textView_remind = (TextView) findViewById(R.id.date_textView_remind);
		time_textView_remind = (TextView) findViewById(R.id.time_textView_remind);
		shake_toggleButton_remind = (ToggleButton) findViewById(R.id.shake_toggleButton_remind);
		ring_toggleButton_remind = (ToggleButton) findViewById(R.id.ring_toggleButton_remind);
		midi_select_textView_remind = (TextView) findViewById(R.id.midi_select_textView_remind);
		remind=new Remind(this);
		title.setText(R.string.remind_edit_title);
		// 按钮背景
		head_btn_left.setBackgroundResource(R.drawable.back_btn);
		head_btn_rigth.setBackgroundResource(R.drawable.save_awoke_btn);
		midi_select_textView_remind.setText(items[0]);
		//获取用户信息
		user=((MainApplication)getApplication()).getCurrentUser();
		// The current user's id, as a string, becomes the owner of new notices; updates pass the
		// loaded notice's own user id instead.
		user_id=String.valueOf(user.getId());
	}

	private void setUpListeners() {
		head_btn_left.setOnClickListener(this);
		head_btn_rigth.setOnClickListener(this);
		date_textView_remind.setOnClickListener(this);
		time_textView_remind.setOnClickListener(this);
		midi_select_textView_remind.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.head_btn_left:// 返回
			finish();
			Utils.exitAnim(RemindEditActivity.this);
			break;
		case R.id.head_btn_rigth:// 保存确定
			if (validate()) {
				saveNotice();
			}
			break;
		case R.id.midi_select_textView_remind:
			showDialog();
			break;
		case R.id.date_textView_remind:
			// The picker opens on the date already held in dateAndTime, so reopening it shows the
			// last choice.
			new DatePickerDialog(RemindEditActivity.this, 
					dateSetListener,
					dateAndTime.get(Calendar.YEAR),
					dateAndTime.get(Calendar.MONTH),
					dateAndTime.get(Calendar.DAY_OF_MONTH)).show();
			break;
		case R.id.time_textView_remind:
            new TimePickerDialog(RemindEditActivity.this, 
            		timeSetListener,
                  	dateAndTime.get(Calendar.HOUR_OF_DAY),
                  	dateAndTime.get(Calendar.MINUTE),
                  	true).show();
			break;
		default:
			break;
		}
	}
    
    /**
     * Rejects content that is empty after trimming, and any time earlier than now; a time equal to
     * now passes because after is strict. Each failure shows a toast and returns false, so nothing
     * is saved.
     */
    private boolean validate() {
		String title = content_editText_remind.getText().toString().trim();
		Calendar currentTime = Calendar.getInstance(Locale.CHINA);
		if (title.equals("")) {
			Utils.showToast(RemindEditActivity.this, "快来记下提醒的内容吧！");
			return false;
		}
		if (currentTime.after(dateAndTime)) {
			Utils.showToast(RemindEditActivity.this, "这个提醒时间不正确哦！");
			return false;
		}
		return true;
	}
    
    private void saveNotice(){
    	   // The untrimmed text is stored; trimming is used only for the emptiness check in
    	   // validate.
    	   String title=content_editText_remind.getText().toString();
    	   // Switch states are stored as "1" or "0", the same encoding that setUpViewValues reads
    	   // back.
    	   String bee=shake_toggleButton_remind.isChecked()?"1":"0";
    	   String ring=ring_toggleButton_remind.isChecked()?"1":"0";
    	   String voice=String.valueOf(selectVoiceId);
    	   boolean flag=false;
    	   if (notify!=null) {
    		   // Success is a non-zero row count for an update, or a returned id other than "-1"
    		   // for an insert.
    		   int updateCount = remind.updateNotice(notify.getId(),title,ring,voice,bee,dateAndTime.getTime(),notify.getUserId());
    		   flag=(updateCount==0?false:true);
		    }else{
		       String noticeId=remind.newNotice(title,ring,voice,bee,dateAndTime.getTime(),user_id);
		       flag=noticeId.equals("-1")?false:true;
		    }
    	   
    	   // On success the caller receives RESULT_OK and the screen closes; on failure it stays
    	   // open so the user can try again.
    	   if (flag) {
			  Intent resultData=new Intent(RemindEditActivity.this, RemindActivity.class);
			  setResult(RESULT_OK, resultData);
			  Utils.showToast(RemindEditActivity.this, "提醒设置成功！");
			  finish();
			  Utils.exitAnim(RemindEditActivity.this);
			}else {
				Utils.showToast(RemindEditActivity.this, "提醒设置失败！");
			}
    }

    /**
	 * 根据id查询提醒信息，加载编辑
	 */
	private void getNoticeById(String id){
	   // Only the first match is used. If there is none, a toast is shown and notify stays null,
	   // so a later save inserts a new notice. The database is closed in both cases.
	   DBAdapter dbAdapter=new DBAdapter(RemindEditActivity.this);
	   dbAdapter.openDatabase();
	   List<Notify> list=dbAdapter.findNoticeById(id);
	    if (list.size()>0) {
		   notify=list.get(0);
		   setUpViewValues(notify);
		}else {
		  Utils.showToast(RemindEditActivity.this, "您要编辑的提醒不存在！");
		}
	    dbAdapter.close();
	}

	private void setUpViewValues(Notify notify){
		content_editText_remind.setText(notify.getTitle());
		EmotionUtils.convertEmotionForEditText(content_editText_remind);
		String bee=notify.getBee();
		if (bee.equals("1")) {
			shake_toggleButton_remind.setChecked(true);
		}else {
			shake_toggleButton_remind.setChecked(false);
		}
		String ring=notify.getRing();
		if (ring.equals("1")) {
			ring_toggleButton_remind.setChecked(true);
			// The stored voice index is restored only when ringing was on; otherwise selectVoiceId
			// stays 0 and the label keeps the first title.
			selectVoiceId=Integer.parseInt(notify.getVoice());
			midi_select_textView_remind.setText(items[selectVoiceId]);
		}else{
			ring_toggleButton_remind.setChecked(false);
		}
		// If the stored time fails to parse with fmt, dateAndTime keeps its current value and the
		// labels show the present time.
		strToCalendar(notify.getTime());
		updateDateLabel();
		updateTimeLabel();
	}
	
	private void showDialog(){
		// Reset on each opening, so pressing OK without tapping a row keeps the previous choice.
		mSingleChoiceID = -1;
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("请选择");
		builder.setSingleChoiceItems(items, selectVoiceId, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				mSingleChoiceID = which;
				// Each tap previews that ringtone at once; the choice itself is applied only when
				// OK is pressed.
				playRing(which);
			}
		});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mSingleChoiceID >=0) {
					midi_select_textView_remind.setText(items[mSingleChoiceID]);	
					selectVoiceId=mSingleChoiceID;
				}
				// Release ends any preview, and a fresh player replaces it so the next playRing
				// and onDestroy still have an instance to release.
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
				// Dismissing with back or an outside touch arrives here rather than at the
				// negative button; playback is stopped before the release.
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
	 * Releases the previous player, then builds one for ringUris[position]: a string of exactly
	 * ten digits is parsed as a raw resource id, and anything else is parsed as a Uri.
	 * MediaPlayer.create returns null when it cannot open the source. setLooping then throws a
	 * NullPointerException into the second catch, which clears mSingleChoiceID so OK keeps the old
	 * choice, warns the user, and puts a new idle player in mp.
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
			Utils.showToast(RemindEditActivity.this, "此系统文件已被删除");
			mp=new MediaPlayer();
			e.printStackTrace();
		}
	}
	
	private void strToCalendar(String str) {
		try {
			Date time=fmt.parse(str);
			dateAndTime.setTime(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the default locale's date format, so the label's form follows device settings.
	 */
	private void updateDateLabel() {
		date_textView_remind.setText(fmtDate.format(dateAndTime.getTime()));
	}

	private void updateTimeLabel() {
		time_textView_remind.setText(fmtTime.format(dateAndTime.getTime()));
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Utils.exitAnim(RemindEditActivity.this);
	}

	@Override
	protected void onDestroy() {
		// Releases the preview player so no playback outlives the screen.
		if (mp!=null) {
			mp.release();
		}
		super.onDestroy();
	}
}
