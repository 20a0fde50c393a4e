/*
 * Serializable holder for one selectable dormitory room: building, room number and type,
 * orientation, free beds, and three image or page URLs. dormitoryId and the three URL fields have
 * getters only, while the descriptive fields can also be set.
 */
package com.welvoro.hicampus.entity;

import java.io.Serializable;

/**
 * 可选宿舍房间信息，validateBedNo为逗号分隔的空床号
 *
 */
public class FreshmanDormitoryInfo implements Serializable {
    private String dormitoryId;
    private String buildingName;
    private String roomNo;
    private String roomTypeName;
    private String oriented;
    /**
     * Stored as one unsplit string; a value such as "1,3" names beds 1 and 3, and splitting it on
     * commas is up to the reader.
     */
    private String validateBedNo;
    private String buildingThumbnailUrl;
    private String buildingDetailUrl;
    private String roomDetailUrl;

    public String getDormitoryId() {
        return dormitoryId;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public String getRoomNo() {
        return roomNo;
    }

    public void setRoomNo(String roomNo) {
        this.roomNo = roomNo;
    }

    public String getRoomTypeName() {
        return roomTypeName;
    }

    public void setRoomTypeName(String roomTypeName) {
        this.roomTypeName = roomTypeName;
    }

    public String getOriented() {
        return oriented;
    }

    public void setOriented(String oriented) {
        this.oriented = oriented;
    }

    public String getValidateBedNo() {
        return validateBedNo;
    }

    public void setValidateBedNo(String validateBedNo) {
        this.validateBedNo = validateBedNo;
    }

    public String getBuildingThumbnailUrl() {
        return buildingThumbnailUrl;
    }

    public String getBuildingDetailUrl() {
        return buildingDetailUrl;
    }

    public String getRoomDetailUrl() {
        return roomDetailUrl;
    }
}
