/*
 * Holds one reminder row with every column kept as a String, including the ring and vibrate flags
 * and the time, so callers convert them where they are used. The getters and setters store values
 * without any checks.
 */
package com.quatetix.zhjy.android.v2.entity;

/**
 * 提醒，对应XiaoyuNotice.db中notices表的一行
 */
public class Notify {

	private String id;
	private String userId;
	private String title;
	/** 是否响铃 */
	private String ring;
	/** 铃声 */
	private String voice;
	/** 是否震动 */
	private String bee;
	/** 提醒时间 */
	private String time;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRing() {
		return ring;
	}

	public void setRing(String ring) {
		this.ring = ring;
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	public String getBee() {
		return bee;
	}

	public void setBee(String bee) {
		this.bee = bee;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

}
