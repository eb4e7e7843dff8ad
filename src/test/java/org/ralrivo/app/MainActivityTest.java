/*
 * Robolectric tests that start the app with an update base that cannot be reached. They check that
 * the four home cards show four different images, that a launch, a grid tap and a map category tap
 * record exactly the expected sounds, and that the home button brings back MainFragment.
 */
package org.ralrivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsFourDifferentCards() throws Exception {
        MainActivity activity = TestApp.start("file:/nonexistent/").get();
        Set<Integer> images = new HashSet<>();
        for (int id : new int[] {R.id.zebra, R.id.rhino, R.id.tiger, R.id.eagle}) {
            ImageView card = (ImageView) activity.findViewById(id);
            // The set collapses repeated resource ids, so a size of 4 proves that no two cards
            // share an image.
            images.add(shadowOf(card.getDrawable()).getCreatedFromResId());
        }
        assertEquals(4, images.size());
    }

    private static DataSource sound(int id) {
        // Builds the same URI form as the recorded sounds, so they compare equal.
        return DataSource.toDataSource("android.resource://org.ralrivo.app/" + id);
    }

    @Test
    public void startAndTapsPlayTheirSounds() throws Exception {
        MainActivity activity = TestApp.start("file:/nonexistent/").get();
        activity.findViewById(R.id.visitButton).performClick();
        RunApp.run(200);
        ((GridView) activity.findViewById(R.id.listView)).getChildAt(0).performClick();
        activity.findViewById(R.id.mapButton).performClick();
        RunApp.run(200);
        activity.findViewById(R.id.mapBirdsButton).performClick();
        // The list must match exactly, so the Visit and Map bar clicks add no sound of their own.
        assertEquals(Arrays.asList(sound(R.raw.bongo_intro), sound(R.raw.bongo_click), sound(R.raw.bongo_click_dull)),
                TestApp.sounds);

        activity.findViewById(R.id.homeButton).performClick();
        RunApp.run(200);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MainFragment);
    }
}
