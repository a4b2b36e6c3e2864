package com.quatetix.zhjy.android.v2.entity;

import java.io.Serializable;

/**
 * Data holder for one conversation entry. No field is validated, and unset numbers stay 0.
 */
public class SessionView implements Serializable {

	private int status;
	private long identityId;
	private long id;
	private String updatedAt;
	private String contents;
	/**
	 * A plain long that stays 0 until set. This class never compares it with any message id.
	 */
	private long maxMessageId;
	private int isNew;
	private int sendType;
	private long picId;
	private String headUrl;
	private int receiverUserType;
	private String topicName;
	/**
	 * Lists 0 and 1. setIsNew takes any int and never consults this array.
	 */
	public static final int[] NEWTYPE = { 0, 1 };

	public long getIdentityId() {
		return this.identityId;
	}

	public void setIdentityId(long identityId) {
		this.identityId = identityId;
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getMaxMessageId() {
		return this.maxMessageId;
	}

	public void setMaxMessageId(long maxMessageId) {
		this.maxMessageId = maxMessageId;
	}

	public int getReceiverUserType() {
		return this.receiverUserType;
	}

	public void setReceiverUserType(int receiverUserType) {
		this.receiverUserType = receiverUserType;
	}

	public long getPicId() {
		return this.picId;
	}

	public void setPicId(long picId) {
		this.picId = picId;
	}

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public int getIsNew() {
		return isNew;
	}

	public void setIsNew(int isNew) {
		this.isNew = isNew;
	}

	public int getSendType() {
		return sendType;
	}

	public void setSendType(int sendType) {
		this.sendType = sendType;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

}
