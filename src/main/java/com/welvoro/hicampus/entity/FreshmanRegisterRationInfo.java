/*
 * Holds the online and offline registration windows for new students. Each window is a start and
 * end date string plus a validity flag.
 */
package com.welvoro.hicampus.entity;

/**
 * 用于存储新生线上、线下注册的起止时间及是否有效
 *
 */
public class FreshmanRegisterRationInfo {
    /**
     * Dates are kept as received text. Nothing checks their format or that the start precedes the
     * end.
     */
    private String onlineRegStartDate;
    private String onlineRegEndDate;
    /**
     * The validity flags are stored, not computed from the dates. They start false and change only
     * through their setters.
     */
    private boolean isOnlineRegValid;

    private String offlineRegStartDate;
    private String offlineRegEndDate;
    private boolean isOfflineRegValid;

    public String getOnlineRegStartDate() {
        return onlineRegStartDate;
    }

    public void setOnlineRegStartDate(String onlineRegStartDate) {
        this.onlineRegStartDate = onlineRegStartDate;
    }

    public String getOnlineRegEndDate() {
        return onlineRegEndDate;
    }

    public void setOnlineRegEndDate(String onlineRegEndDate) {
        this.onlineRegEndDate = onlineRegEndDate;
    }

    public boolean isOnlineRegValid() {
        return isOnlineRegValid;
    }

    /**
     * Follows the boolean naming style: isOnlineRegValid() reads the flag and setOnlineRegValid()
     * writes it.
     */
    public void setOnlineRegValid(boolean onlineRegValid) {
        isOnlineRegValid = onlineRegValid;
    }

    public String getOfflineRegStartDate() {
        return offlineRegStartDate;
    }

    public void setOfflineRegStartDate(String offlineRegStartDate) {
        this.offlineRegStartDate = offlineRegStartDate;
    }

    public String getOfflineRegEndDate() {
        return offlineRegEndDate;
    }

    public void setOfflineRegEndDate(String offlineRegEndDate) {
        this.offlineRegEndDate = offlineRegEndDate;
    }

    public boolean isOfflineRegValid() {
        return isOfflineRegValid;
    }

    public void setOfflineRegValid(boolean offlineRegValid) {
        isOfflineRegValid = offlineRegValid;
    }
}
