/*
 * Holds a user's profile as plain strings: mobile, student id, name, sex, class, professional,
 * academy, head photo and creation date.
 */
package com.welvoro.hicampus.entity;

public class UserInfo {
	/**
	 * Every field starts null until set, and no format is checked.
	 */
	private String mMobile;
	private String mStudentId;
	private String mName;
	private String mSex;
	private String mClass;
	private String mProfessional;
	private String mAcademy;
	/**
	 * Stored exactly as given, with no prefix added.
	 */
	private String mHeadPhoto;
	/**
	 * The creation date is kept as text, not parsed.
	 */
	private String mCreatDate;
	
	public String getMobile() {
		return mMobile;
	}
	public void setMobile(String mMobile) {
		this.mMobile = mMobile;
	}
	public String getStudentId() {
		return mStudentId;
	}
	public void setStudentId(String mStudentId) {
		this.mStudentId = mStudentId;
	}
	public String getName() {
		return mName;
	}
	public void setName(String mName) {
		this.mName = mName;
	}
	public String getSex() {
		return mSex;
	}
	public void setSex(String mSex) {
		this.mSex = mSex;
	}
	/**
	 * A no-argument getClass() would clash with the final Object.getClass(), so this getter
	 * carries a different name while the setter stays setClass.
	 */
	public String getClazz() {
		return mClass;
	}
	public void setClass(String mClass) {
		this.mClass = mClass;
	}
	public String getProfessional() {
		return mProfessional;
	}
	public void setProfessional(String mProfessional) {
		this.mProfessional = mProfessional;
	}
	public String getAcademy() {
		return mAcademy;
	}
	public void setAcademy(String mAcademy) {
		this.mAcademy = mAcademy;
	}
	public String getHeadPhoto() {
		return mHeadPhoto;
	}
	public void setHeadPhoto(String mHeadPhoto) {
		this.mHeadPhoto = mHeadPhoto;
	}
	public String getCreatDate() {
		return mCreatDate;
	}
	public void setCreatDate(String mCreatDate) {
		this.mCreatDate = mCreatDate;
	}
}
