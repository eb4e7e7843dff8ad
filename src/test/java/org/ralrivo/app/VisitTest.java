/*
 * Tests the Visit page and the content rules behind it. The page shows a grid of visit items, and
 * each item opens an HTML page with an image strip. The tests also check what DatabaseManager
 * loads from bundled content, how it takes a served update, and how it builds and caches
 * thumbnails. Each test starts through TestApp.start with a base folder that does not exist, so
 * the first content comes from the app's bundle. contentLoadRules then serves a changed delta from
 * a JUnit temporary folder and points minirest.base at it. The helpers find views by id on the
 * started activity and expect the types they cast to.
 */
package org.ralrivo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.ralrivo.app.model.AnimalData;
import org.ralrivo.app.model.DatabaseManager;
import org.ralrivo.app.model.WebPageData;
import org.ralrivo.app.util.FileUtils;
import org.ralrivo.app.util.GraphicsUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

@RunWith(RobolectricTestRunner.class)
public class VisitTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards; contentLoadRules
     * serves its delta from it.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    /**
     * The bundled visit titles in the order the grid shows them.
     */
    static final String[] BUNDLED_VISITS = {"Tickets & Hours", "Directions & Parking", "Dining", "Accessibility"};

    static String[] titles(List<? extends WebPageData> pages) {
        // Keeps the list order, so assertArrayEquals also checks the ordering.
        return pages.stream().map(page -> page.title).toArray(String[]::new);
    }

    /** Taps the grid item at index (it must be on screen). */
    private static void open(MainActivity activity, int index) throws Exception {
        GridView grid = (GridView) activity.findViewById(R.id.listView);
        // getChildAt counts only the rows on screen, so the adapter index is shifted by the first
        // visible position. An index that is off screen gives a null child and a
        // NullPointerException.
        grid.getChildAt(index - grid.getFirstVisiblePosition()).performClick();
        RunApp.run(200);
    }

    static LoadDataWithBaseURL load(MainActivity activity) {
        // The shadow records the last loadDataWithBaseURL call, which is how a visit page's HTML
        // reaches the WebView.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
    }

    static Bitmap bitmap(View imageView) {
        // Throws ClassCastException if the view does not hold a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap();
    }

    static LinearLayout images(MainActivity activity) {
        return (LinearLayout) activity.findViewById(R.id.imageViewContainer);
    }

    // A short screen, so that the grid scrolls.
    @Test
    @Config(qualifiers = "w320dp-h180dp")
    public void visitMenuOpensPagesAndBackReturns() throws Exception {
        MainActivity activity = TestApp.start("file:/nonexistent/").get();
        activity.findViewById(R.id.visitButton).performClick();
        RunApp.run(200);
        GridView grid = (GridView) activity.findViewById(R.id.listView);
        ListAdapter adapter = grid.getAdapter();
        // getView with a null convertView builds a fresh item for every position. This covers the
        // items the 180 dp tall screen leaves off screen, which the grid's children would not.
        String[] shown = new String[adapter.getCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = ((TextView) adapter.getView(i, null, grid).findViewById(R.id.text)).getText().toString();
        }
        assertArrayEquals(BUNDLED_VISITS, shown);
        // A grid thumbnail is 80 px wide at this screen's scale.
        assertEquals(80, bitmap(grid.getChildAt(0).findViewById(R.id.image)).getWidth());

        DatabaseManager db = DatabaseManager.get();
        open(activity, 1);
        // The page loads the visit body after fixUpHtml, with the database's base URL as its base.
        assertEquals(db.getBaseURL(), load(activity).baseUrl);
        assertEquals(db.fixUpHtml(db.getVisits().get(1).body), load(activity).data);
        assertEquals(1, images(activity).getChildCount());
        // The one image view holds a bitmap made from R.drawable.placeholder.
        assertEquals(R.drawable.placeholder, shadowOf(bitmap(images(activity).getChildAt(0))).getCreatedFromResId());

        activity.onBackPressed();
        RunApp.run(200);
        grid = (GridView) activity.findViewById(R.id.listView);
        // Selecting position 2 scrolls the grid so that item 3 is on screen and can be tapped.
        grid.setSelection(2);
        RunApp.run(200);
        open(activity, 3);
        // The content page keeps "Visit" as its title.
        assertEquals("Visit", ((TextView) activity.findViewById(R.id.pageTitle)).getText());
        assertTrue(load(activity).data.contains("<h1>Accessibility</h1>"));
        assertEquals(db.getVisits().get(3).imageUrls.size(), images(activity).getChildCount());

        activity.onBackPressed();
        RunApp.run(200);
        // Back restores the grid's scroll position as it was before the page opened.
        assertEquals(2, ((GridView) activity.findViewById(R.id.listView)).getFirstVisiblePosition());
    }

    @Test
    public void contentLoadRules() throws Exception {
        TestApp.start("file:/nonexistent/");
        DatabaseManager db = DatabaseManager.get();
        assertArrayEquals(new String[] {"Bird Lagoon", "Children's Farm", "Rainforest House", "Savanna Walk"},
                titles(db.getExhibits()));
        // The bundled bodies keep their app-button links; these checks look at the raw bodies
        // before fixUpHtml.
        assertTrue(db.getVisits().get(0).body.startsWith("<body><a class=\"app-button\" href=\"http://tickets.example/"));
        assertTrue(db.getVisits().get(1).body.contains(">Get Directions</a>"));
        assertTrue(db.getMemberData().body.contains(">Join Here</a>"));

        List<AnimalData> mammals = db.getAnimalCategories().get(0).animals;
        assertArrayEquals(new String[] {"Giraffe", "Meerkat", "Red Panda", "Rock Hyrax", "Snow Leopard"}, titles(mammals));
        AnimalData hyrax = mammals.get(3);
        // The hyrax has no map node, shown as -1, but it still has a latitude.
        assertEquals(-1, hyrax.nodeId);
        assertEquals(37.7352f, hyrax.latitude, 1e-4f);
        assertEquals("Snow Leopard", db.getAnimalData(1).title);
        assertNotEquals("", db.getAnimalData(1).clue);
        // The first hunt's nodes in stored order.
        assertArrayEquals(new int[] {1, 6, 8, 3}, db.getScavengerHunts().get(0).getNodeArray());

        // A served delta whose first visit page has no body: the others load.
        JSONObject delta = ContentUpdateTest.stubDelta();
        delta.getJSONObject("visit").getJSONArray("pages").getJSONObject(0).remove("body");
        // The served folder becomes the Rest base, so doServerUpdate fetches the delta from it.
        // The 100 ms run lets the update finish.
        System.setProperty("minirest.base", ContentUpdateTest.serve(served, delta));
        db.doServerUpdate();
        RunApp.run(100);
        // The page with no body is dropped. The rest come from the delta, so "Dining" is gone and
        // "Food & Drink" appears.
        assertArrayEquals(new String[] {"Directions & Parking", "Food & Drink", "Accessibility"}, titles(db.getVisits()));
    }

    @Test
    public void thumbnailIsBuiltAtScaledSizeThenReadFromCache() throws Exception {
        TestApp.start("file:/nonexistent/");
        String url = DatabaseManager.get().getVisits().get(0).imageUrls.get(0);
        // The cache file is named by the hash of "thumb+" followed by the image URL, inside the
        // cache folder.
        File cached = new File(FileUtils.get().getCachePath(), DatabaseManager.hash("thumb+" + url));
        GraphicsUtils.get().setDPScale(1.5);
        Bitmap built = DatabaseManager.get().getBitmapThumbnail(url);
        // At a dp scale of 1.5 the thumbnail is 80x64 dp scaled up to 120x96 px.
        assertEquals("120x96", built.getWidth() + "x" + built.getHeight());
        // The file's time is set to a known value. The second call returns the 120 px thumbnail
        // and leaves that time unchanged, which shows it was read and not rewritten.
        assertTrue(cached.setLastModified(1000000L));
        assertEquals(120, DatabaseManager.get().getBitmapThumbnail(url).getWidth());
        assertEquals(1000000L, cached.lastModified());

        // Reading the cached thumbnail and the bundled image leaves no file open but the one that
        // Robolectric's asset manager keeps for each bundled read.
        int open = TestApp.openFiles();
        for (int i = 0; i < 10; i++) {
            DatabaseManager.get().getBitmapThumbnail(url);
            DatabaseManager.get().getBitmap(url);
            DatabaseManager.get().haveBitmap(url);
        }
        // Ten passes make two bundled reads each, hence the allowance of 20.
        assertTrue(TestApp.openFiles() <= open + 20);
    }
}
