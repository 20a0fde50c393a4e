/*
 * Holds one lost-or-found post as a serializable bean, with text details, a contact number and a
 * list of full image URLs. addImages turns image names into URLs, and the copy constructor
 * duplicates an existing post.
 */
package com.welvoro.hicampus.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FoundLostInfo implements Serializable{
	private String mUserId;
	private String mCategoryId;
	private String mTitle;
	private String mItemType;
	private String mEventPosition;
	private String mEventDate;
	private String mTelphone;
	private List<String> mImages = new ArrayList<String>();
	private String mDescription;
	
	/**
	 * Copies every field. The strings are shared, since they are immutable, but the images go into
	 * this object's own list, so adding to the copy leaves the source untouched. Entries are added
	 * directly rather than through addImages, so the URL prefix is not applied a second time.
	 * Passing null throws NullPointerException.
	 */
	public FoundLostInfo(FoundLostInfo c){
		mUserId = c.getUserId();
		mCategoryId = c.getCategoryId();
		mTitle = c.getTitle();
		mItemType = c.getItemType();
		mEventPosition = c.getEventPosition();
		mEventDate = c.getEventDate();
		mTelphone = c.getTelphone();
		mDescription = c.getDescription();
		for (String url : c.getImages())
			mImages.add(url);
	}
	
	public FoundLostInfo(){}
	
	
	public String getUserId() {
		return mUserId;
	}
	public void setUserId(String mUserId) {
		this.mUserId = mUserId;
	}
	

	public String getCategoryId() {
		return mCategoryId;
	}

	public void setCategoryId(String mCategoryId) {
		this.mCategoryId = mCategoryId;
	}

	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}
	public String getItemType() {
		return mItemType;
	}
	public void setItemType(String mItemType) {
		this.mItemType = mItemType;
	}
	public String getEventPosition() {
		return mEventPosition;
	}
	public void setEventPosition(String mEventPosition) {
		this.mEventPosition = mEventPosition;
	}
	public String getEventDate() {
		return mEventDate;
	}
	public void setEventDate(String mEventDate) {
		this.mEventDate = mEventDate;
	}
	public String getTelphone() {
		return mTelphone;
	}
	public void setTelphone(String mTelphone) {
		this.mTelphone = mTelphone;
	}
	/**
	 * Returns the live list rather than a copy.
	 */
	public List<String> getImages() {
		return mImages;
	}
	/**
	 * Prepends a fixed server base to the given name, so "a.jpg" is stored as that base followed
	 * by "a.jpg". Pass only the relative name, or the base ends up in the URL twice.
	 */
	public void addImages(String image) {
		this.mImages.add("http://203.0.113.10/hicampus/"+image);
	}
	public void setDescription(String des){
		mDescription = des;
	}
	public String getDescription(){
		return mDescription;
	}
	
	
}
