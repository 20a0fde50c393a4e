/*
 * Read-only holder wrapping a single title string for one color choice of a spare item.
 */
package com.welvoro.hicampus.entity;

/**
 * 备品的一种颜色
 *
 */
public class FreshmanSpareColorInfo {
    private String title;

    public String getTitle() {
        return title;
    }
}
