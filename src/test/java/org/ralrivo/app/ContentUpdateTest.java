package org.ralrivo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.ralrivo.app.model.DatabaseManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {
    private static final String OTTER_URL = "http://www.ralrivo.org/images/news/otter-pups.jpg";

    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    /** Idles the main looper (at most 10 s) until done holds, giving background threads real time. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            RunApp.run(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits until WebUtils logs that the download of the file failed. */
    static void waitForFailedDownload(String file) throws InterruptedException {
        waitFor(() -> ShadowLog.getLogsForTag("WebUtils").stream().anyMatch(log -> log.msg.contains(file)));
    }

    /** Idles the main looper, then lets the work it started finish. */
    static void idle(long seconds) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
        Thread.sleep(300);
        RunApp.run(50);
    }

    /** Serves the delta and the otter image from the folder; returns the Rest base for it. */
    static String serve(TemporaryFolder served, JSONObject delta) throws Exception {
        File image = new File(served.getRoot(), "images/news/otter-pups.jpg");
        image.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/server/images/news/otter-pups.jpg"), image.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.write(new File(served.getRoot(), "delta.json").toPath(), delta.toString().getBytes("UTF-8"));
        return served.getRoot().toURI().toString();
    }

    static JSONObject stubDelta() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/delta.json")), "UTF-8"));
    }

    private static File cacheFile(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    @Test
    public void newsArrivesWithTheUpdateAndOpens() throws Exception {
        MainActivity activity = TestApp.start("file:/nonexistent/").get();
        waitForFailedDownload("delta.json");
        activity.findViewById(R.id.newsButton).performClick();
        RunApp.run(200);
        GridView grid = (GridView) activity.findViewById(R.id.listView);
        assertEquals(0, grid.getCount());

        // The failed download is tried again after DELTA_REATTEMPT_TIME, now from the served folder.
        System.setProperty("minirest.base", serve(served, stubDelta()));
        idle(Config.DELTA_REATTEMPT_TIME - 2);
        assertEquals(0, grid.getCount());
        waitFor(() -> grid.getChildCount() == 2);
        assertEquals("Otter Pups Born", ((TextView) grid.getChildAt(0).findViewById(R.id.text)).getText());

        // The otter image is served only: it is downloaded, cached, thumbnailed and shown.
        ImageView thumbnail = (ImageView) grid.getChildAt(0).findViewById(R.id.image);
        waitFor(() -> thumbnail.getDrawable() != null);
        assertEquals(64, VisitTest.bitmap(thumbnail).getHeight());
        assertTrue(cacheFile(DatabaseManager.hash(OTTER_URL)).exists());
        assertTrue(cacheFile(DatabaseManager.hash("thumb+" + OTTER_URL)).exists());

        grid.getChildAt(0).performClick();
        RunApp.run(200);
        assertTrue(VisitTest.load(activity).data.contains("<h1>Otter Pups Born</h1>"));
        assertEquals(1, VisitTest.images(activity).getChildCount());
    }

    @Test
    public void deltaWithoutHuntsForTheDataIdIsRejected() throws Exception {
        JSONObject delta = stubDelta();
        delta.getJSONArray("hunts").getJSONObject(0).put("scavenger_hunt_data_id", 2);
        TestApp.start(serve(served, delta));
        // Its pages' images are still fetched: once the otter image is cached, the delta was read.
        waitFor(() -> cacheFile(DatabaseManager.hash(OTTER_URL)).exists());
        RunApp.run(100);
        assertEquals(0, DatabaseManager.get().getNews().size());
        assertArrayEquals(VisitTest.BUNDLED_VISITS, VisitTest.titles(DatabaseManager.get().getVisits()));
        assertFalse(cacheFile("delta.json").exists());
    }

    @Test
    public void cachedDeltaIsUsedUntilItsTimeIsUp() throws Exception {
        // Cached 60 s before it expires: applied at start, no download before then.
        File cached = cacheFile("delta.json");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), stubDelta().toString().getBytes("UTF-8"));
        cached.setLastModified(System.currentTimeMillis() - (Config.DELTA_CACHE_TIME - 60) * 1000L);
        // The served delta has no news and other visit pages.
        JSONObject delta = stubDelta();
        delta.remove("news");
        delta.getJSONObject("visit").getJSONArray("pages").remove(3);
        TestApp.start(serve(served, delta));
        RunApp.run(300);
        DatabaseManager db = DatabaseManager.get();
        assertEquals(2, db.getNews().size());
        assertEquals(4, db.getVisits().size());
        idle(55);
        assertEquals(4, db.getVisits().size());

        waitFor(() -> db.getVisits().size() == 3);
        assertEquals(2, db.getNews().size());
        assertFalse(new String(Files.readAllBytes(cached.toPath()), "UTF-8").contains("Otter"));
    }
}
