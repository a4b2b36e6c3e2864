/*
 * Shows status bar notifications for pushed session messages and plays the chosen ring or
 * vibration, following switches kept in the client_preferences shared preferences. A static map
 * counts unread messages per session id across all instances, since a new Notifier is made for
 * each message. notify adds one to the sender's count, then replaces every visible notification
 * with either a single message notification tagged with the session id or one summary tagged
 * "all". removeNotification lowers the counts and cancels the matching notifications. The static
 * player mp holds the latest ring so that stopMusic can stop it.
 */
package com.quatetix.zhjy.android.v2.notify.client.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.message.NotiftyActivity;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.entity.SessionView;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 显示Android状态栏通知
 * 
 */
public class Notifier {
	private static final Logger LOG = LoggerFactory.getLogger(Notifier.class);
	private Context context;
	private SharedPreferences sharedPrefs;
	private NotificationManager notificationManager;
	/**
	 * Maps a session id, as a string, to the number of messages notified since it was last
	 * removed.
	 */
	private static Map<String, Integer> notificationDict = new HashMap<String, Integer>();
	public static MediaPlayer mp;

	public Notifier(Context context) {
		this.context = context;
		this.sharedPrefs = context.getSharedPreferences(
				"client_preferences", Context.MODE_PRIVATE);

		this.notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Shows a status bar notification for a received session message.
	 * 
	 * @param drawableId
	 *            the notification icon
	 * @param notificationTitle
	 *            the notification title
	 * @param data
	 *            the session the message belongs to
	 */
	@SuppressWarnings("deprecation")
	public void notify(int drawableId, String notificationTitle,
			SessionView data) {
		LOG.debug("notify()...");
		LOG.debug("notificationTitle=" + notificationTitle);
		if (isNotificationEnabled()) {
			Notification notification = new Notification();
			notification.icon = drawableId;
			notification.defaults |= Notification.DEFAULT_LIGHTS;

			// 播放声音
			if (isNotificationSoundEnabled()) {
				// The stored value is an index into MainApplication.ringUris; a non-numeric value
				// throws NumberFormatException out of notify.
				String num = sharedPrefs.getString(
						"SETTINGS_SOUND_VOICE", "0");
				int ring = Integer.parseInt(num);
				playRing(ring);
			}
			// 设置震动
			if (isNotificationVibrateEnabled()) {
				Vibrator vib = (Vibrator) context
						.getSystemService(Context.VIBRATOR_SERVICE);
				// Starts at once, vibrates 100 ms, pauses 200 ms, then vibrates 300 ms; -1 means
				// the pattern does not repeat.
				long[] pattern = { 0, 100, 200, 300 };
				vib.vibrate(pattern, -1);
			}
			addNotification(data.getId() + "");
			notification.when = System.currentTimeMillis();

			Intent intent = new Intent(
					"com.quatetix.zhjy.v2.notify.client.SHANGE_SESSIONVIEW");
			intent.putExtra("flag", 1);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					0, intent, 0);
			// The delete intent keeps this broadcast even though pendingIntent is reassigned
			// below. Dismissing the notification sends SHANGE_SESSIONVIEW with flag 1.
			notification.deleteIntent = pendingIntent;
			Object[] num = notificationDict.values().toArray();
			// Everything is cancelled before posting, so only one notification is shown at a time.
			notificationManager.cancelAll();
			// The single form is used only when one session has exactly one unread message; for
			// example, {5=2} or {5=1, 7=1} take the summary branch instead.
			if (notificationDict.size() == 1
					&& Integer.parseInt(num[0].toString()) == 1) {
				String tickerText = data.getContents();
				tickerText = Constant.getFaceWord(tickerText);
				notification.tickerText = tickerText;
				intent = new Intent(context, NotiftyActivity.class);
				intent.putExtra("notify_data", data);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				pendingIntent = PendingIntent.getActivity(context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(context, notificationTitle,
						tickerText, pendingIntent);
				notificationManager.notify(data.getId() + "",
						R.drawable.notification, notification);
			} else {
				int count = 0;
				for (Object unread : num) {
					count = count + Integer.parseInt(unread.toString());
				}
				// For example, counts {5=2, 7=1} give 2 contacts, a count of 3 and the badge
				// number 3.
				String tickerText = "您有" + notificationDict.size() + "位联系人发来"
						+ count + "条消息";
				notification.tickerText = tickerText;
				notification.number = count;
				intent = new Intent(context, NotiftyActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				pendingIntent = PendingIntent.getActivity(context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(context, notificationTitle,
						tickerText, pendingIntent);
				notificationManager.notify("all",
						R.drawable.notification, notification);
			}
		} else {
			LOG.warn("Notificaitons disabled.");
		}
	}

	public static void stopMusic() {
		if (mp != null && mp.isPlaying()) {
			mp.stop();
			mp.release();
			mp = null;
		}
	}

	private boolean isNotificationEnabled() {
		return sharedPrefs.getBoolean(
				"SETTINGS_NOTIFICATION_ENABLED", true);
	}

	private boolean isNotificationSoundEnabled() {
		return sharedPrefs.getBoolean("SETTINGS_SOUND_ENABLED", true);
	}

	private boolean isNotificationVibrateEnabled() {
		return sharedPrefs.getBoolean("SETTINGS_VIBRATE_ENABLED", false);
	}

	private static synchronized void addNotification(String id) {
		if (notificationDict.containsKey(id)) {
			notificationDict.put(id, notificationDict.get(id) + 1);
		} else {
			notificationDict.put(id, 1);
		}
	}

	/**
	 * An id of "-1" clears all counts and the summary, while another id drops only that session.
	 * Once no counts remain the summary is cancelled, and the notification tagged with the id is
	 * cancelled in every case. A summary left for other sessions keeps its old text until the next
	 * notify.
	 */
	public static synchronized void removeNotification(Context context,
			String id) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (id.equals("-1")) {
			notificationManager.cancel("all",
					R.drawable.notification);
			notificationDict.clear();
		} else {
			notificationDict.remove(id);
		}
		if (notificationDict.size() == 0) {
			notificationManager.cancel("all",
					R.drawable.notification);
		}
		notificationManager.cancel(id, R.drawable.notification);
	}

	private void playRing(int index) {
		try {
			String strUri = MainApplication.ringUris.get(index);
			String pattern = "^\\d{10}$";
			// A value of exactly ten digits is parsed as a raw resource id, and anything else is
			// parsed as a URI. Ten digits above Integer.MAX_VALUE throw NumberFormatException,
			// which is caught below.
			if (strUri.matches(pattern)) {
				mp = MediaPlayer.create(context, Integer.parseInt(strUri));
			} else {
				mp = MediaPlayer.create(context, Uri.parse(strUri));
			}
			// MediaPlayer.create returns null when it fails; this call then throws, and the catch
			// below prints it.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer player) {
					// Each player releases itself when playback ends and is forgotten, so stopMusic
					// only handles one still playing.
					player.release();
					if (mp == player) {
						mp = null;
					}
				}
			});
			mp.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
