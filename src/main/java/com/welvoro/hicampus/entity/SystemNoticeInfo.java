/*
 * Holds one system message as a serializable bean: its id, date, title and content.
 */
package com.welvoro.hicampus.entity;

import java.io.Serializable;

public class SystemNoticeInfo implements Serializable{
    /**
     * Fixed UID keeps serialized copies readable after compatible class changes.
     */
    private static final long serialVersionUID = -416908775826583551L;
    /**
     * The id is kept as a string, so it is stored and compared as text.
     */
    private String mMsgId;
    /**
     * A long that reads 0 until setMsgDate runs. No unit is enforced here.
     */
    private long mMsgDate;
    private String mMsgTitle;
    private String mMsgContent;

    public void setMsgId(String id){
        mMsgId = id;
    }

    public String getMsgId(){
        return mMsgId;
    }

    public void setMsgDate(long date){
        mMsgDate = date;
    }

    public long getMsgDate(){
        return mMsgDate;
    }

    public void setMsgTitle(String title){
        mMsgTitle = title;
    }

    public String getMsgTitle(){
        return mMsgTitle;
    }

    public void setMsgContent(String content){
        mMsgContent = content;
    }

    public String getMsgContent(){
        return mMsgContent;
    }
}
