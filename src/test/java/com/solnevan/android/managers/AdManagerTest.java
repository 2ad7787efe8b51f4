/*
 * Checks AdManager's banner rotation for each section name. randomViewedBanner picks a banner map
 * from a list for a section, and setBannerViewed marks an id as seen in that section. Over ten
 * rounds, each banner must appear once per round and never twice in a row, even across round
 * boundaries. Sections keep separate viewed state, and an empty list yields null. getInstance
 * returns one shared manager, so the marks made in one call carry over to the next.
 */
package com.solnevan.android.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Banner rotation: each banner of a section once, never the same one twice in a row. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * Builds banner maps holding only the AdManager.ID key, the one field the rotation is checked
     * on.
     */
    private static List<Map<String, Object>> banners(String... ids) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> banner = new HashMap<>();
            banner.put(AdManager.ID, id);
            list.add(banner);
        }
        return list;
    }

    @Test
    public void bannersRotateWithoutRepeats() {
        AdManager ads = AdManager.getInstance();
        List<Map<String, Object>> list = banners("1", "2", "3");
        Object last = null;
        // next holds each round's first pick, drawn after the previous round was fully marked.
        // This way the no-repeat check also covers the step from one round to the next.
        Object next = ads.randomViewedBanner(list, "S").get(AdManager.ID);
        for (int round = 0; round < 10; round++) {
            Set<Object> shown = new HashSet<>();
            for (int i = 0; i < 3; i++) {
                Object id = i == 0 ? next : ads.randomViewedBanner(list, "S").get(AdManager.ID);
                assertTrue("banner " + id + " twice in one round", shown.add(id));
                // last is null at the very start, so the first pick always passes. After that it
                // holds the previous banner, even across rounds.
                assertNotEquals("the same banner twice in a row", last, id);
                ads.setBannerViewed((String) id, "S");
                last = id;
            }
            // all three viewed: the next pick starts a new round
            next = ads.randomViewedBanner(list, "S").get(AdManager.ID);
        }
        // sections are kept apart
        ads.setBannerViewed("1", "A");
        ads.setBannerViewed("2", "A");
        // In section A, banners 1 and 2 are marked, leaving 3 as the only unseen one. The marks in
        // section S must not affect this.
        assertEquals("3", ads.randomViewedBanner(list, "A").get(AdManager.ID));
        assertNull(ads.randomViewedBanner(new ArrayList<Map<String, Object>>(), "A"));
    }
}
