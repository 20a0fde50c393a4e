/*
 * Holder for one spare item a new student may pick up, with its thumbnail, detail URL, and lists
 * of size and color options built from FreshmanSpareSpecificationInfo and FreshmanSpareColorInfo.
 */
package com.welvoro.hicampus.entity;

import java.util.List;

/**
 * 新生可领取的备品，isRequired大于0表示必领
 *
 */
public class FreshmanSpareInfo {
    private String id;
    private String name;
    private String thumbnail;
    private String detailUrl;
    /**
     * The lists are stored and returned by reference with no copy, so a change made through a
     * returned list is seen by this object; either list stays null if it is never assigned.
     */
    private List<FreshmanSpareSpecificationInfo> specification;
    private List<FreshmanSpareColorInfo> color;
    /**
     * isRequired has a getter but no setter, so it keeps the value it was built with.
     */
    private int isRequired;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public List<FreshmanSpareSpecificationInfo> getSpecification() {
        return specification;
    }

    public void setSpecification(List<FreshmanSpareSpecificationInfo> specification) {
        this.specification = specification;
    }

    public List<FreshmanSpareColorInfo> getColor() {
        return color;
    }

    public void setColor(List<FreshmanSpareColorInfo> color) {
        this.color = color;
    }

    public int getIsRequired() {
        return isRequired;
    }
}
