/*
 * Holds one course score for a term as text.
 */
package com.welvoro.hicampus.entity;

public class ScoreInfo {
    private String mTerm;
    /**
     * Only the course name defaults to an empty string. Term and score start null.
     */
    private String mCourse = "";
    private String mScore;

    public ScoreInfo(){}
    /**
     * Arguments go in term, name, score order, which differs from the field order.
     */
    public ScoreInfo(String term, String name, String score){
        mCourse = name;
        mScore = score;
        mTerm = term;
    }

    public void setTerm(String term){
        mTerm = term;
    }

    public String getTerm(){
        return mTerm;
    }

    public void setCourseName(String name){
        mCourse = name;
    }

    public String getCourseName(){
        return mCourse;
    }

    public void setScore(String score){
        mScore = score;
    }

    public String getScore(){
        return mScore;
    }
}
