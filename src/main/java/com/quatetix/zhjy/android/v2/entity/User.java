/*
 * Read-only login user filled by gson. GuideActivity reads activatedAt and sends a user whose
 * value is null to HeadImageActivity.
 */
package com.quatetix.zhjy.android.v2.entity;

/**
 * 登录用户，由gson按服务器返回的user对象解析，字段名即JSON的键
 */
public class User {

	private long id;
	/** 账号，即手机号 */
	private String passport;
	private String password;
	private String cellphone;
	/** 激活时间，为null表示从未激活 */
	private String activatedAt;

	public long getId() {
		return id;
	}

	public String getPassport() {
		return passport;
	}

	public String getPassword() {
		return password;
	}

	public String getCellphone() {
		return cellphone;
	}

	public String getActivatedAt() {
		return activatedAt;
	}

}
