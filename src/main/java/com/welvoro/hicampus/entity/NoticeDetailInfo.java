/*
 * Plain serializable holder for a single message detail, where each field is set and read on its
 * own.
 */
package com.welvoro.hicampus.entity;

import java.io.Serializable;

/**
 * 消息详情：标题、内容和日期
 *
 */
public class NoticeDetailInfo implements Serializable{

    /**
     * Fixed so serialized copies stay readable after compatible class changes.
     */
    private static final long serialVersionUID = -8783687924973952696L;
    private String msgContent;
    private String msgTitle;
    /**
     * A long that reads 0 until setMsgDate runs. No unit is enforced here.
     */
    private long msgDate;

    public void setMsgTitle(String title){
        msgTitle = title;
    }

    public String getMsgTitle(){ return msgTitle;}

    public long getMsgDate() {
        return msgDate;
    }

    public void setMsgDate(long msgDate) {
        this.msgDate = msgDate;
    }

    public void setMsgContent(String content){
        msgContent = content;
    }

    public String getMsgContent(){
        return msgContent;
    }
}
