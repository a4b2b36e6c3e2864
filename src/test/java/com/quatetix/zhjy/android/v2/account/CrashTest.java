/*
 * Follows a crash from start to end. A recording default handler is set, the application's
 * onCreate runs again, and then a thread throws. The test checks the log file, the stored report
 * flag, the dialog offered after login, the mail chooser it starts, and that the offer is not
 * shown twice. The default uncaught-exception handler is shared by the whole JVM, so it is saved
 * first and restored in finally whatever the outcome.
 */
package com.quatetix.zhjy.android.v2.account;

import static com.quatetix.zhjy.android.v2.account.Account.app;
import static com.quatetix.zhjy.android.v2.account.Account.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.quatetix.zhjy.android.v2.AppDriver;
import com.quatetix.zhjy.android.v2.activity.message.SessionViewActivity;
import com.quatetix.zhjy.android.v2.activity.util.Constant;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J11: a crash is written to zhjy/logs/error.log and its report is offered once, when the app is next used. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

	@Test
	public void crashIsLoggedAndItsReportOfferedOnce() throws Exception {
		// This is saved so the JVM-wide default can be put back and later tests never see the
		// recording handler.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> ended = new ArrayList<>();
		try {
			// the phone's runtime ends a crashed process through its default handler, there before the app starts
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> ended.add(e));
			app().onCreate();
			// The exception is thrown on a plain thread, not on the main looper, so it goes
			// through the uncaught-exception handlers.
			Thread crash = new Thread(() -> {
				throw new IllegalStateException("通讯录读不出来");
			});
			crash.start();
			// join returns once the thread has died, and by then its handlers have run.
			crash.join();
			// Exactly one entry means the app's handler passed the exception down the chain once.
			assertEquals(1, ended.size());
			File log = new File(Constant.HTTP.BASEURL + "logs" + File.separator + "error.log");
			assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("IllegalStateException: 通讯录读不出来"));
			// A true flag marks a report as waiting to be offered. The default of false makes a
			// missing key fail the check.
			assertTrue(prefs().getBoolean(Constant.XIAOYU_ERROR_REPORT, false));

			// used again: the conversation list offers the report; send mails it with the log
			AppDriver.guideSeen();
			assertTrue(AppDriver.launch(AppDriver.login("13800000001", "123456")) instanceof SessionViewActivity);
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(offer.isShowing());
			assertEquals("智慧教育异常信息", shadowOf(offer).getTitle());
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Letting 100 ms pass lets the chooser start that was posted after the click arrive on
			// the list.
			AppDriver.idleFor(100);
			Intent chooser;
			// Intents started around the login are taken off the list and skipped until the
			// chooser is reached.
			do {
				chooser = AppDriver.nextStarted();
			} while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
			// The mail itself is wrapped inside the chooser as EXTRA_INTENT.
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertEquals("通讯录读不出来", mail.getStringExtra(Intent.EXTRA_TEXT));
			assertEquals(log.getPath(), ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
			// The default of true makes this check fail both when the flag is still set and when
			// the key is missing, so only a cleared false passes.
			assertFalse(prefs().getBoolean(Constant.XIAOYU_ERROR_REPORT, true));
			// only once
			AppDriver.launch(new Intent(app(), SessionViewActivity.class));
			// Showing a new dialog would replace the latest one, so the same instance shows that
			// no second offer was made.
			assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
