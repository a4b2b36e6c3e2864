/*
 * Holds a contact group, its parent and teacher members, and three check flags that mirror the
 * members' check states. Setters named with a "child" suffix, plus setIs_parent_check, also push
 * the value down to each member. check() works the other way: it recomputes the flags from the
 * members.
 */
package com.quatetix.zhjy.android.v2.activity.message.entity;

import java.util.ArrayList;
import java.util.List;

public class GroupEntity {
	private long id;
	private String name;
	private List<PersonEntity> parentList = new ArrayList<PersonEntity>();
	private List<PersonEntity> teacherList = new ArrayList<PersonEntity>();
	private boolean is_all_check;
	private boolean is_teacher_check;
	private boolean is_parent_check;
	/**
	 * The contact picker treats type 0 as a class and any other value as a group.
	 */
	private int type;
	private int schoolGroupType;
	
	/**
	 * The argument is used only when both member lists are empty; otherwise the flags are
	 * recomputed purely from the members' is_check values.
	 */
	public void check(boolean all){
		if(parentList.size()==0&&teacherList.size()==0){
			is_all_check = all;
			is_parent_check = all;
			is_teacher_check = all;
		}
		else{
		
			if(parentList.size()==0){
				is_parent_check = true;
			}
			else if(teacherList.size()==0){
				is_teacher_check = true;
			}
			
			int num = 0;
			if(is_all_check){
				is_parent_check = true;
				is_teacher_check = true;

			}
			if(is_parent_check){
				for(PersonEntity p:parentList){
					if(p.isIs_check()){
						p.setIs_check(true);
					}
				}
			}
			if(is_teacher_check){
				for(PersonEntity p:teacherList){
					if(p.isIs_check()){
						p.setIs_check(true);
					}
				}
			}

			// Every member of a list must be checked for its flag to be true. For example, 2 of 2
			// teachers checked and 1 of 3 parents checked gives teacher true, parent false and all
			// false. An empty list counts 0 == 0, so its flag is true.
			for(PersonEntity p:teacherList){
				if(p.isIs_check()){
					num++;
				}
			}
			if(num==teacherList.size()){
				is_teacher_check = true;
			}
			else{
				is_teacher_check = false;
			}
			num = 0;
			for(PersonEntity p:parentList){
				if(p.isIs_check()){
					num++;
				}
			}

			if(num==parentList.size()){
				is_parent_check = true;
			}
			else{
				is_parent_check = false;
			}
			if(is_parent_check&&is_teacher_check){
				is_all_check = true;
			}
			else{
				is_all_check = false;
			}
		}
		

	}
	
	public int getType() {
		return type;
	}

	public boolean isIs_all_check() {
		return is_all_check;
	}

	/**
	 * Sets the flag and cascades to both flags and to every teacher and parent.
	 */
	public void setIs_all_check(boolean is_all_check) {
		this.is_all_check = is_all_check;
		setIs_teacher_check_and_child(is_all_check);
		setIs_parent_check_all_child(is_all_check);
	}

	public boolean isIs_teacher_check() {
		return is_teacher_check;
	}
	public void setIs_teacher_check_and_child(boolean is_teacher_check) {
		this.is_teacher_check = is_teacher_check;
		for(PersonEntity p:teacherList){
			p.setIs_check(is_teacher_check);
		}
	}
	
	/**
	 * Unlike setIs_parent_check, this sets only the flag and leaves the teachers' check states
	 * unchanged.
	 */
	public void setIs_teacher_check(boolean is_teacher_check) {
		this.is_teacher_check = is_teacher_check;

	}
	

	public boolean isIs_parent_check() {
		return is_parent_check;
	}

	public void setIs_parent_check_all_child(boolean is_parent_check) {
		this.is_parent_check = is_parent_check;
		for(PersonEntity p:parentList){
			p.setIs_check(is_parent_check);
		}
	}

	public void setIs_parent_check(boolean is_parent_check) {
		this.is_parent_check = is_parent_check;
		for(PersonEntity p:parentList){
			p.setIs_check(is_parent_check);
		}
		
	}

	public void setType(int type) {
		this.type = type;
	}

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
	public List<PersonEntity> getParentList() {
		return parentList;
	}
	public void setParentList(List<PersonEntity> parentList) {
		this.parentList = parentList;
	}
	public List<PersonEntity> getTeacherList() {
		return teacherList;
	}
	public void setTeacherList(List<PersonEntity> teacherList) {
		this.teacherList = teacherList;
	}
	
	public int getSchoolGroupType() {
		return schoolGroupType;
	}
	public void setSchoolGroupType(int schoolGroupType) {
		this.schoolGroupType = schoolGroupType;
	}

}
