/*
 * Serializable holder for one school calendar event; it has getters only, so no method of this
 * class changes an event once built.
 */
package com.welvoro.hicampus.entity;

import java.io.Serializable;

/**
 * 校历中的一个事件，起止日期为毫秒时间
 *
 */
public class CalendarEvent implements Serializable {
    private String id;
    private String title;
    private String description;
    /**
     * Both dates are long values, wide enough for millisecond timestamps.
     */
    private long startDate;
    private long endDate;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }
}
