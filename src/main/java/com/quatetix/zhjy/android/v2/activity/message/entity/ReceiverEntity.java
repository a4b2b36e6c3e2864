/*
 * A message receiver, either a single person or a group or class. It is passed between activities
 * by Parcelable and can also be serialised. Two receivers are the same when their send type and
 * object id match.
 */
package com.quatetix.zhjy.android.v2.activity.message.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ReceiverEntity implements Serializable, Parcelable {

	private String head_url;

	public String getHead_url() {
		return head_url;
	}

	public void setHead_url(String head_url) {
		this.head_url = head_url;
	}

	public ReceiverEntity(String head_url, int send_type, String topic_name, long object_id) {
		super();
		this.head_url = head_url;
		this.send_type = send_type;
		this.topic_name = topic_name;
		this.object_id = object_id;
	}

	public ReceiverEntity() {
		super();
	}

	/**
	 * Set from Constant.CONTACT values by the contact picker.
	 */
	private int send_type;			// 0 个人, 1、2 群组
	private String topic_name;
	private long object_id;
	

	public int getSend_type() {
		return send_type;
	}

	public void setSend_type(int send_type) {
		this.send_type = send_type;
	}

	public String getTopic_name() {
		return topic_name;
	}

	public void setTopic_name(String topic_name) {
		this.topic_name = topic_name;
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof ReceiverEntity) {
			ReceiverEntity receiver = (ReceiverEntity)o;
			// head_url and topic_name are ignored, so a receiver whose name changed still matches
			// its earlier copy.
			return (receiver.getSend_type() == getSend_type() && receiver.getObject_id() == getObject_id());
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, with the long folded the way Long.hashCode does it.
		// For example, send_type 1 and object_id 5 give 31 + 5 = 36.
		return 31 * send_type + (int) (object_id ^ (object_id >>> 32));
	}
	
	public long getObject_id() {
		return object_id;
	}

	public void setObject_id(long object_id) {
		this.object_id = object_id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(head_url);
		dest.writeInt(send_type);
		dest.writeString(topic_name);
		dest.writeLong(object_id);
	}

	public static final Parcelable.Creator<ReceiverEntity> CREATOR = new Creator<ReceiverEntity>() {

		@Override
		public ReceiverEntity[] newArray(int size) {
			return new ReceiverEntity[size];
		}

		@Override
		public ReceiverEntity createFromParcel(Parcel source) {
			return new ReceiverEntity(source);
		}
	};

	/**
	 * Rebuilds a receiver from the fields in the order writeToParcel wrote them.
	 */
	private ReceiverEntity(Parcel source) {
		head_url = source.readString();
		send_type = source.readInt();
		topic_name = source.readString();
		object_id = source.readLong();
	}
}
