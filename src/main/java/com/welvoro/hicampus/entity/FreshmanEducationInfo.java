/*
 * Holds a new student's education history in two matching groups, one for middle school and one
 * for high school. Each group has start and end dates, school name, referee, telephone and leader
 * details. The two groups mirror each other field for field. Every value is a plain string with no
 * parsing or checks, and nothing links one field to another.
 */
package com.welvoro.hicampus.entity;

/**
 * 用于存储向服务器请求的新生填写的教育经历
 *
 */
public class FreshmanEducationInfo {
    /**
     * Every field starts null and stays null until its setter runs, so callers must handle missing
     * values. Dates are kept as the text received. Nothing checks their format or that the start
     * comes before the end.
     */
    private String middleSchoolStartDate;
    private String middleSchoolEndDate;
    private String middleSchoolName;
    private String middleSchoolReferee;
    /**
     * Telephone is kept as text, so leading zeros and separators survive unchanged.
     */
    private String middleSchoolTel;
    private String middleSchoolLeaderInfo;

    /**
     * High school group, with the same layout and rules as the middle school group above.
     */
    private String highSchoolStartDate;
    private String highSchoolEndDate;
    private String highSchoolName;
    private String highSchoolReferee;
    private String highSchoolTel;
    private String highSchoolLeaderInfo;

    public String getMiddleSchoolStartDate() {
        return middleSchoolStartDate;
    }

    /**
     * Stores the value as given, including null or empty strings, with no trimming or validation.
     */
    public void setMiddleSchoolStartDate(String middleSchoolStartDate) {
        this.middleSchoolStartDate = middleSchoolStartDate;
    }

    public String getMiddleSchoolEndDate() {
        return middleSchoolEndDate;
    }

    public void setMiddleSchoolEndDate(String middleSchoolEndDate) {
        this.middleSchoolEndDate = middleSchoolEndDate;
    }

    public String getMiddleSchoolName() {
        return middleSchoolName;
    }

    public void setMiddleSchoolName(String middleSchoolName) {
        this.middleSchoolName = middleSchoolName;
    }

    public String getMiddleSchoolReferee() {
        return middleSchoolReferee;
    }

    public void setMiddleSchoolReferee(String middleSchoolReferee) {
        this.middleSchoolReferee = middleSchoolReferee;
    }

    public String getMiddleSchoolTel() {
        return middleSchoolTel;
    }

    public void setMiddleSchoolTel(String middleSchoolTel) {
        this.middleSchoolTel = middleSchoolTel;
    }

    public String getMiddleSchoolLeaderInfo() {
        return middleSchoolLeaderInfo;
    }

    public void setMiddleSchoolLeaderInfo(String middleSchoolLeaderInfo) {
        this.middleSchoolLeaderInfo = middleSchoolLeaderInfo;
    }

    public String getHighSchoolStartDate() {
        return highSchoolStartDate;
    }

    /**
     * Stores the value as given. Setting the high school dates never touches the middle school
     * ones.
     */
    public void setHighSchoolStartDate(String highSchoolStartDate) {
        this.highSchoolStartDate = highSchoolStartDate;
    }

    public String getHighSchoolEndDate() {
        return highSchoolEndDate;
    }

    public void setHighSchoolEndDate(String highSchoolEndDate) {
        this.highSchoolEndDate = highSchoolEndDate;
    }

    public String getHighSchoolName() {
        return highSchoolName;
    }

    public void setHighSchoolName(String highSchoolName) {
        this.highSchoolName = highSchoolName;
    }

    public String getHighSchoolReferee() {
        return highSchoolReferee;
    }

    public void setHighSchoolReferee(String highSchoolReferee) {
        this.highSchoolReferee = highSchoolReferee;
    }

    public String getHighSchoolTel() {
        return highSchoolTel;
    }

    public void setHighSchoolTel(String highSchoolTel) {
        this.highSchoolTel = highSchoolTel;
    }

    public String getHighSchoolLeaderInfo() {
        return highSchoolLeaderInfo;
    }

    public void setHighSchoolLeaderInfo(String highSchoolLeaderInfo) {
        this.highSchoolLeaderInfo = highSchoolLeaderInfo;
    }
}
