package com.quatetix.zhjy.android.v2.contacts;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.quatetix.zhjy.android.v2.AppDriver;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.AddressListActivity;
import com.quatetix.zhjy.android.v2.activity.message.SessionViewActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part for the contact screens. Robolectric fakes TabActivity/TabHost (a detached tab host that shows
 * nothing and starts no tab activity) and answers getParent() from its own record; on a phone the tabs are real and
 * a tab activity's parent is its host. The shadows below let the framework's own TabActivity, TabHost and
 * LocalActivityManager run; the SDK-sandbox check of ActivityThread (which Robolectric's package manager can't
 * answer; always false for an app's own activity) is turned off. Also: a tap as a finger gives it.
 */
@Config(shadows = {PhoneScreens.RealTabActivity.class, PhoneScreens.RealTabHost.class, PhoneScreens.RealTabSpec.class})
public abstract class PhoneScreens {

	/** No fakes: TabActivity's own tab host. */
	@Implements(android.app.TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	/** No fakes: TabHost's own tabs, content and switching. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Before
	public void tabActivitiesAsOnPhone() {
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityPreCreated(Activity activity, Bundle state) {
				Activity host = ReflectionHelpers.getField(activity, "mParent");
				if (host != null) {
					Shadows.shadowOf(activity).setParent(host);
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle state) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/** A finger tap on the middle of a shown view (or at dx,dy inside it), given to its window. */
	static void tap(View target, float dx, float dy) {
		AppDriver.idleFor(50);
		int[] at = new int[2];
		target.getLocationInWindow(at);
		float x = at[0] + dx;
		float y = at[1] + dy;
		View root = target.getRootView();
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0);
		root.dispatchTouchEvent(down);
		root.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
		AppDriver.idleFor(300);
	}

	static void tap(View target) {
		tap(target, target.getWidth() / 2f, target.getHeight() / 2f);
	}

	/** Logs in (guide seen), and opens the contacts from the conversation list's menu once their list shows. */
	static AddressListActivity openContacts(String passport) {
		SessionViewActivity sessions = AppDriver.loggedIn(passport);
		sessions.findViewById(R.id.address_list_menu).performClick();
		AddressListActivity contacts = AppDriver.follow(AddressListActivity.class);
		AppDriver.waitFor("the contacts", () -> !contacts.findViewById(R.id.loadingbar).isShown()
				&& ((android.widget.ListView) contacts.findViewById(R.id.view2)).getAdapter() != null);
		return contacts;
	}

	/** Waits for the app's background tasks queued so far (e.g. the contact sync after login). */
	static void backgroundDone() throws Exception {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				return null;
			}
		}.execute().get();
	}

	/** The shown views under root whose text is the given one. */
	static List<TextView> texts(View root, String text) {
		List<TextView> found = new ArrayList<TextView>();
		collect(root, text, found);
		return found;
	}

	/** The one shown view under root with that text. */
	static TextView text(View root, String text) {
		List<TextView> found = texts(root, text);
		assertNotNull("no " + text + " shown", found.isEmpty() ? null : found.get(0));
		return found.get(0);
	}

	private static void collect(View v, String text, List<TextView> found) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			found.add((TextView) v);
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), text, found);
			}
		}
	}
}
