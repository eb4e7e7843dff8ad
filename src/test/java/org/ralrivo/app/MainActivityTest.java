package org.ralrivo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsFourDifferentCards() throws Exception {
        MainActivity activity = TestApp.start("file:/nonexistent/").get();
        Set<Integer> images = new HashSet<>();
        for (int id : new int[] {R.id.zebra, R.id.rhino, R.id.tiger, R.id.eagle}) {
            ImageView card = (ImageView) activity.findViewById(id);
            images.add(shadowOf(card.getDrawable()).getCreatedFromResId());
        }
        assertEquals(4, images.size());
    }
}
