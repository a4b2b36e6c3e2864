/*
 * Serializable holder for a school's id, name, two text sections and picture addresses, so the
 * whole object can travel as an Intent extra.
 */
package com.quatetix.zhjy.android.v2.activity.message.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 学校信息，经Intent传给SchoolInfoActivity
 */
public class SchoolEntity implements Serializable {
	private long id;
	private String name;
	/** 学校近况 */
	private String jinkuang;
	/** 学校简介 */
	private String jianjie;
	/** 学校图片地址 */
	private List<String> pics = new ArrayList<String>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getJinkuang() {
		return jinkuang;
	}

	public void setJinkuang(String jinkuang) {
		this.jinkuang = jinkuang;
	}

	public String getJianjie() {
		return jianjie;
	}

	public void setJianjie(String jianjie) {
		this.jianjie = jianjie;
	}

	/**
	 * Returns the live list, which starts empty. With no setter, callers add pictures through this
	 * reference.
	 */
	public List<String> getPics() {
		return pics;
	}
}
