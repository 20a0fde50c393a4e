/*
 * Read-only holder wrapping a single title string for one size or specification option of a spare
 * item.
 */
package com.welvoro.hicampus.entity;

/**
 * 备品的一种规格
 *
 */
public class FreshmanSpareSpecificationInfo {
    private String title;

    public String getTitle() {
        return title;
    }
}
