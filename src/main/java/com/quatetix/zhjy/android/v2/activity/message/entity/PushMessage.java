/*
 * A plain data holder for one pushed message. It has no logic; it only carries fields for the
 * message itself, its sender and receiver, and the session view it belongs to.
 */
package com.quatetix.zhjy.android.v2.activity.message.entity;

public class PushMessage {

	/**
	 * These fields describe the message itself: its id, its url, the ids and head image urls of
	 * both sides, and its content.
	 */
	private long message_id;
	private String message_url;
	private long send_identity_id;
	private long receiver_identity_id;
	private String send_identity_head_url;
	private String receiver_identity_head_url;
	private String message_content;
	
	/**
	 * These fields describe the session view the message belongs to. Together with it they
	 * identify the list entry to update.
	 */
	private long identity_id;
	private long session_view_id;
	/**
	 * Kept as the raw string; nothing here parses or checks its format.
	 */
	private String sesssion_view_updated_at;
	private String session_view_headUrl;
	private String session_view_topic_name;
	private String session_view_content;
	/**
	 * The long ids default to 0 and the strings to null until their setters are called.
	 */
	public long getMessage_id() {
		return message_id;
	}
	public void setMessage_id(long message_id) {
		this.message_id = message_id;
	}
	public String getMessage_url() {
		return message_url;
	}
	public void setMessage_url(String message_url) {
		this.message_url = message_url;
	}
	public long getSend_identity_id() {
		return send_identity_id;
	}
	public void setSend_identity_id(long send_identity_id) {
		this.send_identity_id = send_identity_id;
	}
	public long getReceiver_identity_id() {
		return receiver_identity_id;
	}
	public void setReceiver_identity_id(long receiver_identity_id) {
		this.receiver_identity_id = receiver_identity_id;
	}
	public String getSend_identity_head_url() {
		return send_identity_head_url;
	}
	public void setSend_identity_head_url(String send_identity_head_url) {
		this.send_identity_head_url = send_identity_head_url;
	}
	public String getReceiver_identity_head_url() {
		return receiver_identity_head_url;
	}
	public void setReceiver_identity_head_url(String receiver_identity_head_url) {
		this.receiver_identity_head_url = receiver_identity_head_url;
	}
	public long getIdentity_id() {
		return identity_id;
	}
	public void setIdentity_id(long identity_id) {
		this.identity_id = identity_id;
	}
	public long getSession_view_id() {
		return session_view_id;
	}
	public void setSession_view_id(long session_view_id) {
		this.session_view_id = session_view_id;
	}
	public String getSesssion_view_updated_at() {
		return sesssion_view_updated_at;
	}
	public void setSesssion_view_updated_at(String sesssion_view_updated_at) {
		this.sesssion_view_updated_at = sesssion_view_updated_at;
	}
	public String getSession_view_headUrl() {
		return session_view_headUrl;
	}
	public void setSession_view_headUrl(String session_view_headUrl) {
		this.session_view_headUrl = session_view_headUrl;
	}
	public String getSession_view_topic_name() {
		return session_view_topic_name;
	}
	public void setSession_view_topic_name(String session_view_topic_name) {
		this.session_view_topic_name = session_view_topic_name;
	}

	public String getSession_view_content() {
		return session_view_content;
	}
	public void setSession_view_content(String session_view_content) {
		this.session_view_content = session_view_content;
	}
	public String getMessage_content() {
		return message_content;
	}
	public void setMessage_content(String message_content) {
		this.message_content = message_content;
	}

}
