package com.quatetix.zhjy.android.v2.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quatetix.zhjy.android.v2.AppDriver;
import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.AlarmAlertActivity;
import com.quatetix.zhjy.android.v2.activity.RemindActivity;
import com.quatetix.zhjy.android.v2.activity.RemindEditActivity;
import com.quatetix.zhjy.android.v2.activity.RingingActivity;
import com.quatetix.zhjy.android.v2.activity.SettingActivity;
import com.quatetix.zhjy.android.v2.notify.client.service.AlarmReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * J22 to J25: reminders set, listed, edited and deleted through their screens, fired through Robolectric's alarm
 * manager, and the message ring settings. The test plays the phone: it plays the bundled sounds, hands each started
 * screen its result, and its MediaPlayers throw on a released player as a phone's do.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void phone() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** J23: a reminder with its text, date, time, vibrate and ring is stored, listed and gets its alarm. */
	@Test
	public void setReminder() {
		RemindActivity list = openList();
		Calendar when = dayAt(1, 9, 30);
		IntentForResult add = add(list);
		RemindEditActivity edit = (RemindEditActivity) AppDriver.launch(add.intent);
		((EditText) edit.findViewById(R.id.content_editText_remind)).setText("开家长会");
		pick(edit, when);
		((ToggleButton) edit.findViewById(R.id.shake_toggleButton_remind)).setChecked(true);
		((ToggleButton) edit.findViewById(R.id.ring_toggleButton_remind)).setChecked(true);
		chooseRing(edit, R.id.midi_select_textView_remind, 3);
		assertEquals("铃声4", ((TextView) edit.findViewById(R.id.midi_select_textView_remind)).getText().toString());
		save(list, add, edit);
		assertEquals("提醒设置成功！", ShadowToast.getTextOfLatestToast());

		ListView rows = list.findViewById(R.id.remind_listView);
		assertEquals(1, rows.getAdapter().getCount());
		TextView time = row(list, 0).findViewById(R.id.remind_time);
		assertEquals("开家长会", ((TextView) row(list, 0).findViewById(R.id.remind_title)).getText().toString());
		assertTrue(time.getText().toString().startsWith(minute(when.getTime())));
		List<ScheduledAlarm> alarms = reminderAlarms();
		assertEquals(1, alarms.size());
		assertEquals(time.getText().toString(), fmt.format(new Date(alarms.get(0).triggerAtTime)));
		Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
		assertEquals("开家长会", fired.getStringExtra("title"));
		assertEquals("1", fired.getStringExtra("ring"));
		assertEquals("3", fired.getStringExtra("voice"));
		assertEquals("1", fired.getStringExtra("bee"));
	}

	/** J22: the list edits a reminder (its alarm moves), deletes one (its alarm goes) and marks past ones. */
	@Test
	public void listEditDeleteAndPastMarked() {
		RemindActivity list = openList();
		setReminder(list, "交作业", dayAt(1, 8, 0), false);
		String id = shadowOf(reminderAlarms().get(0).operation).getSavedIntent().getStringExtra("noticeId");

		rowMenu(list, 0).findViewById(R.id.edit_remind).performClick();
		IntentForResult editing = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(id, editing.intent.getStringExtra("noticeId"));
		RemindEditActivity edit = (RemindEditActivity) AppDriver.launch(editing.intent);
		EditText text = edit.findViewById(R.id.content_editText_remind);
		assertEquals("交作业", text.getText().toString());
		text.setText("交数学作业");
		Calendar later = dayAt(2, 18, 0);
		pick(edit, later);
		save(list, editing, edit);
		List<ScheduledAlarm> alarms = reminderAlarms();
		assertEquals(1, alarms.size());
		assertEquals(minute(later.getTime()), minute(new Date(alarms.get(0).triggerAtTime)));
		assertEquals("交数学作业", shadowOf(alarms.get(0).operation).getSavedIntent().getStringExtra("title"));
		assertEquals(1, ((ListView) list.findViewById(R.id.remind_listView)).getAdapter().getCount());
		assertEquals(fmt.format(new Date(alarms.get(0).triggerAtTime)), ((TextView) row(list, 0).findViewById(R.id.remind_time)).getText().toString());

		rowMenu(list, 0).findViewById(R.id.delete_remind).performClick();
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) list.findViewById(R.id.remind_listView)).getAdapter().getCount());
		assertEquals(0, reminderAlarms().size());

		// A reminder set earlier whose time has passed, beside a pending one: only the past one is marked.
		setReminder(list, "明天开会", dayAt(1, 10, 0), false);
		Calendar past = dayAt(-1, 7, 0);
		String userId = String.valueOf(((MainApplication) list.getApplication()).getCurrentUser().getId());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(list.getDatabasePath("XiaoyuNotice.db").getPath(), null, 0);
		db.execSQL("INSERT INTO notices (id, userId, title, ring, voice, bee, time) VALUES (?, ?, ?, '0', '0', '0', ?)",
				new Object[] { "20000101000000000", userId, "昨天的提醒", fmt.format(past.getTime()) });
		db.close();
		list.findViewById(R.id.reminder_list_menu).performClick();
		list = AppDriver.follow(RemindActivity.class);
		int passed = list.getResources().getColor(R.color.awoke_icon_time_passed);
		TextView first = row(list, 0).findViewById(R.id.remind_time);
		TextView second = row(list, 1).findViewById(R.id.remind_time);
		assertEquals(fmt.format(past.getTime()), second.getText().toString());
		assertEquals(passed, second.getCurrentTextColor());
		assertTrue(passed != first.getCurrentTextColor());
	}

	/** J24: the alarm opens the alert (only its dialog shows), vibrates, plays the chosen ring every 5 min until OK. */
	@Test
	public void reminderFires() {
		RemindActivity list = openList();
		setReminder(list, "接孩子", dayAt(1, 16, 30), true);
		Object shown = ((ListView) list.findViewById(R.id.remind_listView)).getAdapter();
		int previews = rings(R.raw.c);
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		shadowOf(am).fireAlarm(reminderAlarms().get(0));
		AlarmAlertActivity alert = AppDriver.follow(AlarmAlertActivity.class);

		TypedArray theme = alert.getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.windowIsTranslucent, android.R.attr.windowBackground });
		assertTrue(theme.getBoolean(0, false));
		assertEquals(Color.TRANSPARENT, theme.getColor(1, Color.WHITE));
		theme.recycle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("接孩子", shadowOf(dialog).getMessage().toString());
		Vibrator vibrator = (Vibrator) alert.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(500, shadowOf(vibrator).getPattern()[0]);
		assertEquals(R.raw.c, ringing());
		assertEquals(previews + 1, rings(R.raw.c));

		AppDriver.idleFor(5 * 60 * 1000 + 1000);
		assertEquals(R.raw.c, ringing());
		assertEquals(previews + 2, rings(R.raw.c));

		asOnAPhone();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleFor(100);
		assertTrue(alert.isFinishing());
		assertEquals(0, ringing());
		assertNotSame(shown, ((ListView) list.findViewById(R.id.remind_listView)).getAdapter());
		AppDriver.idleFor(5 * 60 * 1000 + 1000);
		assertEquals(previews + 2, rings(R.raw.c));
	}

	/** J23 rules: no text (or only spaces) or a time in the past is refused; nothing is stored or armed. */
	@Test
	public void refusesEmptyOrPastReminder() {
		RemindActivity list = openList();
		IntentForResult add = add(list);
		RemindEditActivity edit = (RemindEditActivity) AppDriver.launch(add.intent);
		pick(edit, dayAt(1, 9, 0));
		edit.findViewById(R.id.head_btn_rigth).performClick();
		assertEquals("快来记下提醒的内容吧！", ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.content_editText_remind)).setText("   ");
		edit.findViewById(R.id.head_btn_rigth).performClick();
		assertEquals("快来记下提醒的内容吧！", ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.content_editText_remind)).setText("开会");
		pick(edit, dayAt(-1, 9, 0));
		edit.findViewById(R.id.head_btn_rigth).performClick();
		assertEquals("这个提醒时间不正确哦！", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		assertEquals(0, reminderAlarms().size());
		list.findViewById(R.id.reminder_list_menu).performClick();
		list = AppDriver.follow(RemindActivity.class);
		assertEquals(0, ((ListView) list.findViewById(R.id.remind_listView)).getAdapter().getCount());
	}

	/** J25: the settings screen stores sound, vibrate and the ring chosen (its preview plays that ring). */
	@Test
	public void ringSettingsStored() {
		Activity sessions = AppDriver.launch(login());
		sessions.findViewById(R.id.setting_menu).performClick();
		SettingActivity settings = AppDriver.follow(SettingActivity.class);
		settings.findViewById(R.id.message_ringing_menu).performClick();
		RingingActivity ringing = AppDriver.follow(RingingActivity.class);
		ToggleButton sound = ringing.findViewById(R.id.ring_toggleButton);
		ToggleButton vibrate = ringing.findViewById(R.id.shake_toggleButton);
		assertTrue(sound.isChecked());
		assertFalse(vibrate.isChecked());
		sound.setChecked(false);
		vibrate.setChecked(true);
		chooseRing(ringing, R.id.midi_select_value, 4);
		assertEquals("铃声5", ((TextView) ringing.findViewById(R.id.midi_select_value)).getText().toString());
		ringing.findViewById(R.id.setting_ringing_btn).performClick();
		assertEquals("铃音设置成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(ringing.isFinishing());

		SharedPreferences prefs = ringing.getSharedPreferences("client_preferences", 0);
		assertFalse(prefs.getBoolean("SETTINGS_SOUND_ENABLED", true));
		assertTrue(prefs.getBoolean("SETTINGS_VIBRATE_ENABLED", false));
		assertTrue(prefs.getBoolean("SETTINGS_NOTIFICATION_ENABLED", false));
		assertEquals("4", prefs.getString("SETTINGS_SOUND_VOICE", null));
		settings.findViewById(R.id.message_ringing_menu).performClick();
		ringing = AppDriver.follow(RingingActivity.class);
		assertEquals("铃声5", ((TextView) ringing.findViewById(R.id.midi_select_value)).getText().toString());
		assertFalse(((ToggleButton) ringing.findViewById(R.id.ring_toggleButton)).isChecked());
		assertTrue(((ToggleButton) ringing.findViewById(R.id.shake_toggleButton)).isChecked());
	}

	/**
	 * J23, J25: the ring chooser, on the reminder screen and in the ring settings, may be left with Back twice in a row,
	 * before any ring is played, and again after a ring was chosen with OK.
	 */
	@Test
	public void ringChooserLeftWithBackTwice() {
		RemindActivity list = openList();
		backTwice(AppDriver.launch(add(list).intent), R.id.midi_select_textView_remind);
		list.findViewById(R.id.setting_menu).performClick();
		AppDriver.follow(SettingActivity.class).findViewById(R.id.message_ringing_menu).performClick();
		backTwice(AppDriver.follow(RingingActivity.class), R.id.midi_select_value);
	}

	private void backTwice(Activity screen, int label) {
		for (int i = 0; i < 3; i++) {
			if (i == 2) {
				AlertDialog chooser = openChooser(screen, label);
				chooser.getListView().performItemClick(null, 1, 1);
				chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			// a phone's player also throws on stop() before it has played, as ASSERT does
			for (MediaPlayer p : players) {
				shadowOf(p).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
			}
			openChooser(screen, label).onBackPressed();
			AppDriver.idleFor(10);
		}
	}

	/** The teacher 王丽 logs in; the intent of her conversation list. */
	private static Intent login() {
		AppDriver.guideSeen();
		return AppDriver.login("13800000001", "123456");
	}

	private RemindActivity openList() {
		Activity sessions = AppDriver.launch(login());
		sessions.findViewById(R.id.reminder_list_menu).performClick();
		return AppDriver.follow(RemindActivity.class);
	}

	/** Today plus days, at hour:minute. */
	private static Calendar dayAt(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c;
	}

	private static IntentForResult add(RemindActivity list) {
		list.findViewById(R.id.head_btn_rigth).performClick();
		return shadowOf(list).getNextStartedActivityForResult();
	}

	/** Sets the date and time through the two pickers; the seconds of the result come from the screen. */
	private static void pick(RemindEditActivity edit, Calendar when) {
		edit.findViewById(R.id.date_textView_remind).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleFor(10);
		edit.findViewById(R.id.time_textView_remind).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleFor(10);
	}

	/** Saves on the edit screen and hands its result back to the list, as the phone does. */
	private static void save(RemindActivity list, IntentForResult request, RemindEditActivity edit) {
		edit.findViewById(R.id.head_btn_rigth).performClick();
		assertTrue(edit.isFinishing());
		shadowOf(list).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		AppDriver.idleFor(100);
	}

	private void setReminder(RemindActivity list, String text, Calendar when, boolean ringAndVibrate) {
		IntentForResult add = add(list);
		RemindEditActivity edit = (RemindEditActivity) AppDriver.launch(add.intent);
		((EditText) edit.findViewById(R.id.content_editText_remind)).setText(text);
		pick(edit, when);
		((ToggleButton) edit.findViewById(R.id.shake_toggleButton_remind)).setChecked(ringAndVibrate);
		((ToggleButton) edit.findViewById(R.id.ring_toggleButton_remind)).setChecked(ringAndVibrate);
		if (ringAndVibrate) {
			chooseRing(edit, R.id.midi_select_textView_remind, 2);
		}
		save(list, add, edit);
	}

	/**
	 * Opens the ring chooser, taps a row (its preview must play that ring) and presses OK; then opens it twice more,
	 * leaving with Cancel after a tap and with Back: the choice stays and nothing breaks.
	 */
	private void chooseRing(Activity screen, int label, int index) {
		int[] raw = { R.raw.a, R.raw.b, R.raw.c, R.raw.d, R.raw.e };
		AlertDialog chooser = openChooser(screen, label);
		chooser.getListView().performItemClick(null, index, index);
		assertEquals(raw[index], ringing());
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleFor(10);
		assertEquals(0, ringing());
		asOnAPhone();
		openChooser(screen, label).cancel();
		AppDriver.idleFor(10);
		chooser = openChooser(screen, label);
		chooser.getListView().performItemClick(null, (index + 1) % 5, (index + 1) % 5);
		chooser.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.idleFor(10);
		asOnAPhone();
		openChooser(screen, label).cancel();
		AppDriver.idleFor(10);
		assertEquals("铃声" + (index + 1), ((TextView) screen.findViewById(label)).getText().toString());
	}

	private static AlertDialog openChooser(Activity screen, int label) {
		screen.findViewById(label).performClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * The players made so far check their state as a phone's do: a call on a released player throws. (Robolectric's
	 * MediaPlayer.create trips these checks itself, so they are turned on once a player is made.)
	 */
	private void asOnAPhone() {
		for (MediaPlayer p : players) {
			shadowOf(p).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		}
	}

	/** The raw sound a player is playing now, 0 when none plays. */
	private int ringing() {
		for (MediaPlayer p : players) {
			if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) {
				return shadowOf(p).getSourceResId();
			}
		}
		return 0;
	}

	/** How many times a raw sound was opened to be played. */
	private int rings(int raw) {
		int n = 0;
		for (MediaPlayer p : players) {
			n += shadowOf(p).getSourceResId() == raw ? 1 : 0;
		}
		return n;
	}

	private static String minute(Date time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(time);
	}

	private static List<ScheduledAlarm> reminderAlarms() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (i.getComponent() != null && i.getComponent().getClassName().equals(AlarmReceiver.class.getName())) {
				found.add(a);
			}
		}
		return found;
	}

	private static android.view.View row(RemindActivity list, int position) {
		ListView rows = list.findViewById(R.id.remind_listView);
		AppDriver.idleFor(100);
		return rows.getChildAt(position - rows.getFirstVisiblePosition());
	}

	/** Long-presses a row of the list and returns the edit/delete dialog it opens. */
	private static Dialog rowMenu(RemindActivity list, int position) {
		row(list, position).performLongClick();
		return ShadowDialog.getLatestDialog();
	}
}
