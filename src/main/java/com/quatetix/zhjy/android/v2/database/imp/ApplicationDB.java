/*
 * Keeps one shared set of seven table adapters, all built from the same Context when the instance
 * is first made. Callers reach it through getInstance and then fetch the adapter they need by
 * getter. close shuts every adapter and forgets the shared instance, so the next getInstance
 * builds a fresh set.
 */
package com.quatetix.zhjy.android.v2.database.imp;

import android.content.Context;

public class ApplicationDB {

	private ApplicationDB(Context context) {
		identityAdapter = new IdentityDBAdapter(context);
		messageAdapter = new MessageDBAdapter(context);
		sessionViewAdapter = new SessionViewDBAdapter(context);
		groupAdapter = new GroupDBAdapter(context);
		groupMemberAdapter = new GroupMemberDBAdapter(context);
		imageAdapter = new ImageDBAdapter(context);
		schoolAdapter = new SchoolDBAdapter(context);
	}

	public SchoolDBAdapter getSchoolAdapter() {
		return schoolAdapter;
	}

	private static ApplicationDB baseDB;

	/**
	 * Creates the instance only on the first call or after close. While one exists the context
	 * argument is ignored, so later callers get adapters built from the first context.
	 */
	public static ApplicationDB getInstance(Context context) {
		if (baseDB == null) {
			baseDB = new ApplicationDB(context);
		}
		return baseDB;
	}

	private IdentityDBAdapter identityAdapter;
	private MessageDBAdapter messageAdapter;
	private SessionViewDBAdapter sessionViewAdapter;
	private GroupDBAdapter groupAdapter;
	private GroupMemberDBAdapter groupMemberAdapter;
	private ImageDBAdapter imageAdapter;
	private SchoolDBAdapter schoolAdapter;

	public IdentityDBAdapter getIdentityAdapter() {
		return identityAdapter;
	}

	public MessageDBAdapter getMessageAdapter() {
		return messageAdapter;
	}

	public SessionViewDBAdapter getSessionViewAdapter() {
		return sessionViewAdapter;
	}

	public GroupDBAdapter getGroupAdapter() {
		return groupAdapter;
	}

	public GroupMemberDBAdapter getGroupMemberAdapter() {
		return groupMemberAdapter;
	}

	public ImageDBAdapter getImageAdapter() {
		return imageAdapter;
	}

	/**
	 * Clearing baseDB first makes the next getInstance build new adapters. Any caller still
	 * holding this instance gets null from every getter afterwards.
	 */
	public void close() {
		baseDB = null;
		identityAdapter.close();
		messageAdapter.close();
		sessionViewAdapter.close();
		groupAdapter.close();
		groupMemberAdapter.close();
		imageAdapter.close();
		schoolAdapter.close();
		identityAdapter = null;
		messageAdapter = null;
		sessionViewAdapter = null;
		groupAdapter = null;
		groupMemberAdapter = null;
		imageAdapter = null;
		schoolAdapter = null;
	}

}
