/*
 * Pairs a month number with a growing list of day values for that month.
 */
package com.welvoro.hicampus.entity;

import java.util.ArrayList;
import java.util.List;

public class ExerciseInfo {
    private int mMonth;
    private List<Integer> mDetail = new ArrayList<>();

    public void setMonth(int m){
        mMonth = m;
    }

    /**
     * Appends in call order and keeps duplicates.
     */
    public void addDetail(int day){
        mDetail.add(day);
    }

    public int getMonth(){
        return mMonth;
    }

    /**
     * Returns the live list, so changes made by callers alter this object.
     */
    public List<Integer> getDetail(){
        return mDetail;
    }
}
