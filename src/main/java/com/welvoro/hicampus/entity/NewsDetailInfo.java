/*
 * Mutable holder for one entry in a news list, with a getter and a setter for each of group, id,
 * time and title.
 */
package com.welvoro.hicampus.entity;

/**
 * 新闻列表中的一条新闻：所属分组、编号、时间与标题
 *
 */
public class NewsDetailInfo {
    private String newGroup;
    private String newId;
    /**
     * The time is plain text, unlike the millisecond longs in CalendarEvent and SemesterInfo, so
     * no date parsing happens here.
     */
    private String newTime;
    private String newTitle;

    public String getNewGroup() {
        return newGroup;
    }

    public void setNewGroup(String newGroup) {
        this.newGroup = newGroup;
    }

    public String getNewId() {
        return newId;
    }

    public void setNewId(String newId) {
        this.newId = newId;
    }

    public String getNewTime() {
        return newTime;
    }

    public void setNewTime(String newTime) {
        this.newTime = newTime;
    }

    public String getNewTitle() {
        return newTitle;
    }

    public void setNewTitle(String newTitle) {
        this.newTitle = newTitle;
    }
}
