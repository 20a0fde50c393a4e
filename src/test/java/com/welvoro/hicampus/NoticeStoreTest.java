/*
 * Checks the unread-marker store in DatabaseManager. Each test opens a fresh manager on the
 * Robolectric application and closes it afterwards, then saves NoticeInfo markers built from a
 * type and a group, reads them back with query and removes them with delete. Taken together, the
 * tests fix these rules: query filters by type alone, delete matches both type and group, and
 * systemnotice keeps at most one row, in which case delete ignores the group.
 */
package com.welvoro.hicampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvoro.hicampus.db.DatabaseManager;
import com.welvoro.hicampus.entity.NoticeInfo;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The unread-marker store that the push receiver and the notice screens share. */
public class NoticeStoreTest extends AppTest {

    /**
     * Set in open and released in close, so no connection is carried from one test into the next.
     */
    private DatabaseManager db;

    @Before
    public void open() {
        db = new DatabaseManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        db.closeDB();
    }

    @Test
    public void savedMarkersAreFoundByTheirType() {
        db.save(notice("news", "3"));
        db.save(notice("news", "4"));
        db.save(notice("campusnotice", "3"));

        // Both news markers come back but not campusnotice group 3, so the filter is the type
        // alone; an unused type gives an empty list, not null.
        List<NoticeInfo> news = db.query("news");
        assertEquals(2, news.size());
        assertTrue(news.stream().allMatch(n -> n.getType().equals("news")));
        assertTrue(news.stream().anyMatch(n -> n.getGroup().equals("4")));
        assertEquals(1, db.query("campusnotice").size());
        assertTrue(db.query("systemnotice").isEmpty());
    }

    @Test
    public void deleteRemovesOnlyTheMarkerOfThatTypeAndGroup() {
        db.save(notice("news", "3"));
        db.save(notice("news", "4"));
        db.save(notice("campusnotice", "4"));

        // Group 4 also exists under campusnotice, and that row must survive, which shows delete
        // needs both fields to match.
        db.delete(notice("news", "4"));

        List<NoticeInfo> news = db.query("news");
        assertEquals(1, news.size());
        assertEquals("3", news.get(0).getGroup());
        assertEquals(1, db.query("campusnotice").size());
    }

    @Test
    public void atMostOneSystemNoticeIsKeptAndItIsDeletedWhateverItsGroup() {
        db.save(notice("systemnotice", "1"));
        // The second save replaces the first rather than adding a row, so only group 2 is left.
        db.save(notice("systemnotice", "2"));

        List<NoticeInfo> system = db.query("systemnotice");
        assertEquals(1, system.size());
        assertEquals("2", system.get(0).getGroup());

        // The null group still removes the group-2 row, because for this type the group is not
        // compared.
        db.delete(notice("systemnotice", null));
        assertTrue(db.query("systemnotice").isEmpty());
    }
}
