/*
 * Identifies a notice by type and group, with a display name kept alongside.
 */
package com.welvoro.hicampus.entity;

public class NoticeInfo {
    /**
     * DatabaseManager keeps only one "systemnotice" record, whatever its group.
     */
    private String mType;
    private String mGroup;

    /**
     * Not stored by DatabaseManager, so notices returned by its query have this set to null.
     */
    private String mTypeName;

    public void setTypeName(String name){
        mTypeName = name;
    }

    public String getTypeName(){
        return mTypeName;
    }

    public void setType(String type){
        this.mType = type;
    }
    public void setGroup(String group){
        this.mGroup = group;
    }
    public String getType(){
        return mType;
    }
    public String getGroup(){
        return mGroup;
    }
}
