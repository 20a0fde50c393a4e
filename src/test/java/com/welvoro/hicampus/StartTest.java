package com.welvoro.hicampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentTabHost;

import com.welvoro.hicampus.activity.MainActivity;
import com.welvoro.hicampus.util.AppUtils;

import campusserver.CampusServer;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void startOpensHomeWithFourTabs() throws Exception {
        MainActivity main = startApp();
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        assertEquals(4, tabs.getTabWidget().getTabCount());
        assertEquals("学习", tabs.getCurrentTabTag());
    }

    @Test
    public void pushBindAtStartRegistersTheDevice() throws Exception {
        startApp();
        waitFor("rest/device/add", () -> CampusServer.requests().stream().anyMatch(r -> r.path.equals("rest/device/add")));
        CampusServer.Request add = CampusServer.requests().stream().filter(r -> r.path.equals("rest/device/add")).findFirst().get();
        assertNotNull(AppUtils.mBdUserId);
        assertEquals(AppUtils.mBdUserId, add.body.get("userId"));
        assertEquals(AppUtils.mBdChannelId, add.body.get("channelId"));
        assertEquals("2", add.body.get("deviceType"));
        assertTrue(add.body.containsKey("appId"));
    }
}
