package com.quatetix.zhjy.android.v2.entity;

import java.io.Serializable;

/**
 * Plain data holder for one chat message. Nothing is validated, so null strings, zero ids and any
 * int for status or type pass straight through.
 */
public class Message implements Serializable {

	private String contents;
	private int status;
	/**
	 * Kept as the text it arrives as; this class never parses or checks the timestamp.
	 */
	private String sendedAt;
	private long sendIdentityId;
	private String sendIdentityHeadUrl;
	/**
	 * id, serverMessageId and sessionViewId are separate fields, and setting one never updates the
	 * others.
	 */
	private long id;
	private String imageUrl;
	private String smallImageUrl;
	private long sessionViewId;
	private long serverMessageId;
	private long receiveIdentityId;
	private int message_type;
	private String receiveIdentityHeadUrl;
	private String receiverName;
	/**
	 * The values 0, 1 and 2. setMessage_type and setStatus never check against these arrays, and
	 * their entries can be overwritten at run time.
	 */
	public static final int[] TYPE = { 0, 1, 2 };

	public static final int[] STATUS = { 0, 1, 2 };

	public String getGroup_session_id() {
		return group_session_id;
	}

	public void setGroup_session_id(String group_session_id) {
		this.group_session_id = group_session_id;
	}

	/**
	 * Declared after its accessors but still an ordinary field, so it is serialized with the rest.
	 */
	private String group_session_id;

	public long getSessionViewId() {
		return this.sessionViewId;
	}

	public void setSessionViewId(long sessionViewId) {
		this.sessionViewId = sessionViewId;
	}

	public long getServerMessageId() {
		return this.serverMessageId;
	}

	public void setServerMessageId(long serverMessageId) {
		this.serverMessageId = serverMessageId;
	}

	public String getSmallImageUrl() {
		return this.smallImageUrl;
	}

	public void setSmallImageUrl(String smallImageUrl) {
		this.smallImageUrl = smallImageUrl;
	}

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getContents() {
		return this.contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getImageUrl() {
		return this.imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getSendedAt() {
		return sendedAt;
	}

	public void setSendedAt(String sendedAt) {
		this.sendedAt = sendedAt;
	}

	public long getSendIdentityId() {
		return sendIdentityId;
	}

	public void setSendIdentityId(long sendIdentityId) {
		this.sendIdentityId = sendIdentityId;
	}

	public String getSendIdentityHeadUrl() {
		return sendIdentityHeadUrl;
	}

	public void setSendIdentityHeadUrl(String sendIdentityHeadUrl) {
		this.sendIdentityHeadUrl = sendIdentityHeadUrl;
	}

	public long getReceiveIdentityId() {
		return this.receiveIdentityId;
	}

	public void setReceiveIdentityId(long receiveIdentityId) {
		this.receiveIdentityId = receiveIdentityId;
	}

	public int getMessage_type() {
		return message_type;
	}

	public void setMessage_type(int message_type) {
		this.message_type = message_type;
	}

	public String getReceiveIdentityHeadUrl() {
		return this.receiveIdentityHeadUrl;
	}

	public void setReceiveIdentityHeadUrl(String receiveIdentityHeadUrl) {
		this.receiveIdentityHeadUrl = receiveIdentityHeadUrl;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}

}
