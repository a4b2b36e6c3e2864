/*
 * Holds one contact with a phone-visibility setting, a role, a pinyin sort key and a selection
 * flag for pick lists. Equality and hashing use only id. A list lookup or a set therefore treats
 * two objects with the same id as one contact, whatever their selection flag or other fields hold.
 */
package com.quatetix.zhjy.android.v2.activity.message.entity;

/**
 * 联系人（老师或家长的一个身份），带选中标记；同一id即同一人
 */
public class PersonEntity {
	private long id;
	private String name;
	private String headUrl;
	private String cellphone;
	/** 是否显示电话：Constant.SHOW_CELLPHONE / UNSHOW_CELLPHONE */
	private int show_phone;
	/** 在圈子内的角色 */
	private int role;
	/** 姓名的拼音，用于排序和索引 */
	private String pinyin;
	private boolean is_check;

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

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public String getCellphone() {
		return cellphone;
	}

	public void setCellphone(String cellphone) {
		this.cellphone = cellphone;
	}

	public int getShow_phone() {
		return show_phone;
	}

	public void setShow_phone(int show_phone) {
		this.show_phone = show_phone;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public boolean isIs_check() {
		return is_check;
	}

	public void setIs_check(boolean is_check) {
		this.is_check = is_check;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof PersonEntity) {
			// Compares id only; name, is_check and the other fields are ignored.
			return ((PersonEntity) o).getId() == getId();
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int the same way Long.hashCode does, which keeps it
		// consistent with equals.
		return (int) (id ^ (id >>> 32));
	}
}
