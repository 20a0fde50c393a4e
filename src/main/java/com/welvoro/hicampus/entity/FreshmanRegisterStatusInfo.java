/*
 * Read-only pair of a step name and its completion flag; an unset status reads as false, the Java
 * default.
 */
package com.welvoro.hicampus.entity;

/**
 * 新生报到某一环节(type)是否已完成
 *
 */
public class FreshmanRegisterStatusInfo {
    private String type;
    private boolean status;

    public String getType() {
        return type;
    }

    public boolean isStatus() {
        return status;
    }
}
