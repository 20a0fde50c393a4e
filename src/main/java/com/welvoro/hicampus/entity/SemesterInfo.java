/*
 * Read-only holder for the current semester; every field has a getter and none has a setter, so
 * the values stay as built.
 */
package com.welvoro.hicampus.entity;

/**
 * 当前学期：编号、名称、开学日期(毫秒)与周数
 *
 */
public class SemesterInfo {
    private String id;
    private String name;
    private long openDate;
    private int weeks;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getOpenDate() {
        return openDate;
    }

    public int getWeeks() {
        return weeks;
    }
}
