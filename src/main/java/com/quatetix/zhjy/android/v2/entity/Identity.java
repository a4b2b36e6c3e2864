/*
 * Holds one identity of the logged-in user as parsed by gson. Only newCount and remark can change
 * after parsing; the other fields have getters only.
 */
package com.quatetix.zhjy.android.v2.entity;

/**
 * 用户身份，由gson按服务器返回的identityList解析，字段名即JSON的键；
 * remark另由identityContentList设置
 */
public class Identity {

	private long id;
	private String name;
	private String headUrl;
	/** 用户类型：0家长，1老师，2职工 */
	private int userType;
	/** 未读消息数 */
	private int newCount;
	/** 身份说明 */
	private String remark;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public int getUserType() {
		return userType;
	}

	public int getNewCount() {
		return newCount;
	}

	public void setNewCount(int newCount) {
		this.newCount = newCount;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

}
