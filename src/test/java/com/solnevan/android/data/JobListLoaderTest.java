/*
 * Serves a fixed three-page job list from a local HttpServer on a free port and drives
 * JobListLoader against it. loadData fetches page 1, and later pages come from loadMoreData or
 * from nextJob called with a listener. Each finished page increments a counter, which awaitPages
 * polls while idling the main looper. The handler reads the page number from the posted form and
 * replies with a Total of 5 and that page's items, with adverts typed Ad. The test then checks
 * counts, whether more jobs remain, and that job indexing and stepping pass over adverts.
 */
package com.solnevan.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solnevan.android.utils.HttpUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Paging through a job list (as the jobs-nearby list does) and stepping to the next/previous job. */
@RunWith(RobolectricTestRunner.class)
public class JobListLoaderTest {
    // 5 jobs on three pages; page 1 also holds an advert
    private static final String[] PAGES = {"J1 AD1 J2", "J3 J4", "J5"};
    /**
     * Shared by every listener call in the test; awaitPages compares it with the number of pages
     * expected so far, so pages must be awaited in order.
     */
    private final AtomicInteger finished = new AtomicInteger();

    /** Runs the main looper until the loader has reported the given number of pages. */
    private void awaitPages(int pages) throws InterruptedException {
        // Polls for up to ten seconds, idling the main looper on each turn so that results posted
        // back to it get delivered; the assert after the loop fails the test on a timeout.
        for (long end = System.currentTimeMillis() + 10000; finished.get() < pages && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(pages, finished.get());
    }

    @Test
    public void pagesAreLoadedUntilTheTotalAndJobsStepOverAdverts() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/jobs", exchange -> {
            // The \A delimiter makes the Scanner return the whole request body as a single token.
            String form = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            StringBuilder jobs = new StringBuilder();
            // The page= value from the form is made zero-based to pick a page; for example, page=2
            // selects "J3 J4", which gives two Job items.
            for (String id : PAGES[Integer.parseInt(form.replaceAll(".*page=(\\d+).*", "$1")) - 1].split(" ")) {
                jobs.append(jobs.length() > 0 ? "," : "").append("{\"JobOrder\":\"").append(id)
                        .append("\",\"Type\":\"").append(id.startsWith("AD") ? "Ad" : "Job").append("\"}");
            }
            // Total counts jobs only (5), while page 1 returns three items, one of them an advert.
            byte[] reply = ("{\"Total\":5,\"Jobs\":[" + jobs + "]}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        try {
            JobListLoader loader = new JobListLoader();
            HttpUtil.OnFinishListener onFinish = result -> finished.incrementAndGet();
            Map<String, String> params = new HashMap<>();
            params.put("jobCatId", "26000");
            loader.loadData("http://127.0.0.1:" + server.getAddress().getPort() + "/jobs", params, onFinish, null);
            awaitPages(1);
            // getCount includes the advert, so it is 3 after page 1, while jobIndex counts jobs
            // only: J2 is at index 1 because AD1 between the two jobs is skipped.
            assertEquals(3, loader.getCount());
            assertTrue(loader.hasMoreJobs());
            // adverts are not jobs: not counted, and stepped over
            assertEquals(1, loader.jobIndex("J2"));
            assertEquals("J2", loader.nextJob("J1").getString("JobOrder"));
            assertEquals("J1", loader.previousJob("J2").getString("JobOrder"));
            // J1 is the first job, so there is nothing before it, even though nothing precedes it
            // in the item list either.
            assertNull(loader.previousJob("J1"));

            assertTrue(loader.loadMoreData(onFinish, null));
            awaitPages(2);
            assertTrue(loader.hasMoreJobs());
            // stepping onto the last job loaded asks for the next page
            assertEquals("J4", loader.nextJob("J3", onFinish).getString("JobOrder"));
            awaitPages(3);
            // Six items, five jobs and the advert; once all five of Total are loaded, hasMoreJobs
            // turns false and loadMoreData returns false.
            assertEquals(6, loader.getCount());
            assertFalse(loader.hasMoreJobs());
            assertFalse(loader.loadMoreData(onFinish, null));
            assertNull(loader.nextJob("J5"));
            // J5 is the fifth job and so has index 4, although it is the sixth item loaded.
            assertEquals(4, loader.jobIndex("J5"));
        } finally {
            server.stop(0);
        }
    }
}
