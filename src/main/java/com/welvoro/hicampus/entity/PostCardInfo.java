/*
 * Holds a campus card's id, its remaining balance and a list of transaction records.
 */
package com.welvoro.hicampus.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 校园卡交易信息
 *
 */
public class PostCardInfo {
    private String mPostCardId;
    private double mRemainSum;
    /**
     * Records are appended in call order, duplicates and null included. getRecords returns the
     * live list, not a copy.
     */
    private List<Record> mRecords = new ArrayList<Record>();

    public void setPostCardId(String id){
        mPostCardId = id;
    }

    public String getPostCardId(){
        return mPostCardId;
    }

    public void setRemainSum(double money){
        mRemainSum = money;
    }

    public double getRemainSum(){
        return mRemainSum;
    }

    public void addRecord(Record record){
        mRecords.add(record);
    }

    public List<Record> getRecords(){
        return mRecords;
    }

    /**
     * Record has public fields and no accessors. date and money read 0 and type reads null until
     * assigned.
     */
    public static class Record{
        public long date;
        public double money;
        public String type;
    }
}
