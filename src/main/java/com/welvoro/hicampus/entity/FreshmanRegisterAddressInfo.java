/*
 * Serializable holder for a check-in location, passed to FreshmanRouteActivity as an intent extra;
 * it has getters only, and that screen does not read notice.
 */
package com.welvoro.hicampus.entity;

import java.io.Serializable;

/**
 * 新生现场报到的地点：提示信息、地址与路线说明
 *
 */
public class FreshmanRegisterAddressInfo implements Serializable {
    private String notice;
    private String address;
    private String route;

    public String getNotice() {
        return notice;
    }

    public String getAddress() {
        return address;
    }

    public String getRoute() {
        return route;
    }
}
