package com.welvoro.hicampus;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's built-in ShadowTabHost (and its ShadowTabSpec) replace TabHost.addTab/setCurrentTab and
 * TabSpec.setIndicator, and never add tab indicator views to the TabWidget, so the tab strip is empty.
 * These shadows have no @Implementation methods, so the real android.widget.TabHost code runs.
 * Registered in src/test/resources/robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

    /**
     * TabSpec needs its own empty shadow too; otherwise ShadowTabSpec still replaces setIndicator.
     */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
