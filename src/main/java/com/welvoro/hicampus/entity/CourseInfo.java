/*
 * Holds one course entry as a serializable bean. It has text details such as name, room, teacher,
 * student number, period, credit and study week, plus integer start, span and week values.
 */
package com.welvoro.hicampus.entity;

import java.io.Serializable;

public class CourseInfo implements Serializable {
    /**
     * Fixed so that serialized instances stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = -5463843052921919929L;

    /**
     * The string fields start as empty strings, so their getters return "" rather than null unless
     * a setter stores null.
     */
    private String mCourseName = "";
    private String mClassRoom = "";
    private String mTeacher = "";

    private String mStudentNum = "";
    private String mPeriod = "";
    private String mCredit = "";
    private String mStudyWeek = "";

    /**
     * Plain ints with no range checks. They read 0 until set, and any int passed in is kept.
     */
    private int mStart;
    private int mSpan;
    private int mWeek;

    public void setStudentNum(String studentNum){
        mStudentNum = studentNum;
    }

    public String getStudentNum(){
        return mStudentNum;
    }

    public void setPeriod(String period){
        mPeriod = period;
    }

    public String getPeriod(){
        return mPeriod;
    }

    public String getCredit(){
        return mCredit;
    }

    public void setCredit(String credit){
        mCredit = credit;
    }

    public void setStudyWeek(String studyWeek){
        mStudyWeek = studyWeek;
    }

    public String getStudyWeek() {
        return mStudyWeek;
    }

    public int getWeek() {
        return mWeek;
    }

    public void setWeek(int week) {
        this.mWeek = week;
    }

    public String getCourseName() {
        return mCourseName;
    }

    public void setCourseName(String courseName) {
        this.mCourseName = courseName;
    }

    public int getStart() {
        return mStart;
    }

    public void setStart(int start) {
        this.mStart = start;
    }

    public int getSpan() {
        return mSpan;
    }

    public void setSpan(int span) {
        this.mSpan = span;
    }

    /**
     * Returns the value stored by setClassRoom, "" if it was never set.
     */
    public String getCLassRoom() {
        return mClassRoom;
    }

    public void setClassRoom(String clazz) {
        this.mClassRoom = clazz;
    }

    public String getTeacher() {
        return mTeacher;
    }

    public void setTeacher(String teacher) {
        this.mTeacher = teacher;
    }
}
