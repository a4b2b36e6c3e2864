/*
 * Drives a teacher from the conversation list into the personal info screen, checks the classes
 * and the teachers shown for the chosen class, then opens the school page and checks its texts,
 * its single picture and where that picture is saved on external storage. It extends PhoneScreens
 * so tab activities run as they would on a phone. The helpers read the teacher list by row
 * position, so every check depends on the order of the rows.
 */
package com.quatetix.zhjy.android.v2.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.AppDriver;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.message.MessageUserInfoActivity;
import com.quatetix.zhjy.android.v2.activity.message.SchoolInfoActivity;
import com.quatetix.zhjy.android.v2.activity.message.SessionViewActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15 my school: classes and their teachers, then the school's texts and pictures. */
@RunWith(RobolectricTestRunner.class)
public class SchoolTest extends PhoneScreens {

	@Test
	public void teacherSeesClassesTheirTeachersAndTheSchool() {
		// loggedIn logs in with this passport and hands back the conversation list, where the
		// school entry is clicked.
		SessionViewActivity sessions = AppDriver.loggedIn("13800000003");
		sessions.findViewById(R.id.session_view_school_content).performClick();
		MessageUserInfoActivity info = AppDriver.follow(MessageUserInfoActivity.class);
		Button school = info.findViewById(R.id.message_user_info_school_name);
		// The school name arrives after the info loads, so this waits for it before any list is
		// read.
		AppDriver.waitFor("the school", () -> "实验小学".equals(school.getText().toString()));

		LinearLayout classes = info.findViewById(R.id.message_user_info_school_class_list);
		// The first class starts out chosen, so the teacher list below belongs to it.
		assertEquals(2, classes.getChildCount());
		assertEquals("三年级一班", ((TextView) classes.getChildAt(0).findViewById(R.id.message_user_class_name)).getText());
		assertEquals("五年级二班", ((TextView) classes.getChildAt(1).findViewById(R.id.message_user_class_name)).getText());
		assertTeachers(info, "王丽", "李强");
		// Choosing the second class refills the teacher list, so the test polls for the new first
		// name instead of asserting at once.
		classes.getChildAt(1).findViewById(R.id.message_user_class_is_check).performClick();
		AppDriver.waitFor("the other class's teachers", () -> teacher(info, 0).equals("赵敏"));
		assertTeachers(info, "赵敏", "李强");

		school.performClick();
		SchoolInfoActivity page = AppDriver.follow(SchoolInfoActivity.class);
		assertTrue(((TextView) page.findViewById(R.id.school_info_jingkuang)).getText().toString().startsWith("全校共有二十四个教学班"));
		assertTrue(((TextView) page.findViewById(R.id.school_info_jianjie)).getText().toString().startsWith("实验小学创办于1952年"));
		assertEquals(1, ((LinearLayout) page.findViewById(R.id.cousorLayout)).getChildCount());
		ImageView picture = page.findViewById(R.id.school_info_pic);
		// The hidden progress bar marks the end of the picture load; only after that must the
		// image view hold a drawable.
		AppDriver.waitFor("the picture", () -> !page.findViewById(R.id.school_info_load_pic_progress_bar).isShown());
		assertNotNull(picture.getDrawable());
		// kept in the identity's school folder
		File data = new File(Environment.getExternalStorageDirectory(), "zhjy/data/102");
		// The picture must be a file inside a "school" folder under the identity's data folder.
		assertTrue(new File(data, "school/s1f08a.jpg").isFile());
		// This guards against the folder and file names being joined without a separator, which
		// would leave the picture beside the folder instead of in it.
		assertFalse(new File(data, "schools1f08a.jpg").exists());
	}

	/** The teachers listed for the chosen class, in order; the first (head teacher) carries the role label. */
	private static void assertTeachers(MessageUserInfoActivity info, String head, String other) {
		// The list is looked up again on each call because the activity may have refilled it since
		// the last lookup.
		LinearLayout teachers = info.findViewById(R.id.message_user_info_teacher_list);
		assertEquals(2, teachers.getChildCount());
		assertEquals(head, teacher(info, 0));
		assertEquals(other, teacher(info, 1));
		// The role label is visible only on the first row; the second row's label is GONE rather
		// than merely INVISIBLE.
		assertEquals(View.VISIBLE, teachers.getChildAt(0).findViewById(R.id.message_user_teacher_item_role).getVisibility());
		assertEquals(View.GONE, teachers.getChildAt(1).findViewById(R.id.message_user_teacher_item_role).getVisibility());
	}

	/**
	 * getChildAt returns null past the last row, so an index that is too high ends in a
	 * NullPointerException rather than a failed assertion.
	 */
	private static String teacher(MessageUserInfoActivity info, int index) {
		LinearLayout teachers = info.findViewById(R.id.message_user_info_teacher_list);
		return ((TextView) teachers.getChildAt(index).findViewById(R.id.message_user_teacher_item_name)).getText().toString();
	}
}
