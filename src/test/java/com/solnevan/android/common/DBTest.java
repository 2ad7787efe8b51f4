package com.solnevan.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.solnevan.android.model.job.SavedJob;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local database (recruit.db through DB.getDb()) queried as the saved-jobs list queries it. */
@RunWith(RobolectricTestRunner.class)
public class DBTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final long now = System.currentTimeMillis();

    @Before
    public void freshDb() throws Exception {
        // DB keeps its DbUtils in a static field; each test has a new application and files.
        Field field = DB.class.getDeclaredField("dbUtils");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void savedJobsAreFoundOrderedLimitedAndUnsaved() throws Exception {
        DbUtils db = DB.getDb();
        for (int i = 1; i <= 35; i++) {
            SavedJob job = new SavedJob();
            job.setID("J" + i);
            job.setClipDate(new Date(now - (i == 35 ? 200 : i) * DAY));
            db.saveOrUpdate(job);
        }
        // the saved-jobs page: the last three months, newest first, at most 30
        Date limit = new Date(now - 92 * DAY);
        List<SavedJob> recent = db.findAll(Selector.from(SavedJob.class)
                .where("clip_date", ">", limit).orderBy("clip_date", true).limit(30));
        assertEquals(30, recent.size());
        assertEquals("J1", recent.get(0).getID());
        assertEquals("J30", recent.get(29).getID());
        List<SavedJob> old = db.findAll(Selector.from(SavedJob.class).where("clip_date", "<", limit));
        assertEquals("J35", old.get(0).getID());

        // the star: the row found by its job is updated, then deleted
        SavedJob j5 = db.findFirst(Selector.from(SavedJob.class).where("job_order", "=", "J5"));
        j5.setClipDate(new Date(now));
        db.saveOrUpdate(j5);
        SavedJob newest = db.findFirst(Selector.from(SavedJob.class).orderBy("clip_date", true));
        assertEquals("J5", newest.getID());
        db.delete(j5);
        assertNull(db.findFirst(Selector.from(SavedJob.class).where("job_order", "=", "J5")));
    }
}
