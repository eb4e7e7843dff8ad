/*
 * Tests critter rules without starting the app. It checks the value changeAnimation returns,
 * whether a new critter of the same kind keeps usable frames after another one was recycled, hit
 * testing while a translation animation runs, and which class createCritter picks for a name. Each
 * test makes an ImageView in a bare Robolectric Activity for the critter to draw in.
 */
package org.ralrivo.app.critters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralrivo.app.animations.CritterAnimation;
import org.ralrivo.app.util.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CritterRulesTest {
    @Test
    public void changeAnimationReportsNewNamesAndSpeedChangesOverAQuarter() {
        Critter critter = CritterBrain.createCritter("ant", new ImageView(Robolectric.setupActivity(Activity.class)), 1);
        // changeAnimation reports true for a new animation name or for a speed change of more than
        // 25% from the last speed. After 25 is kept, 31.5 is 26% over it.
        assertTrue(critter.changeAnimation("walk", 20));
        assertFalse(critter.changeAnimation("walk", 25));    // exactly 25%
        assertTrue(critter.changeAnimation("walk", 31.5));   // over 25% of 25
        // 24 against 31.5 is a drop of about 23.8%, under a quarter, so it reports false; a new
        // name reports true whatever the speed.
        assertFalse(critter.changeAnimation("walk", 24));
        assertTrue(critter.changeAnimation("stop", 24));
    }

    @Test
    public void recycledFramesLeaveTheNextCritterOfTheKindItsOwn() {
        ImageView view = new ImageView(Robolectric.setupActivity(Activity.class));
        Critter ant = CritterBrain.createCritter("ant", view, 1);
        ant.setAnimation("walk", 20);
        ant.recycleBitmaps();
        CritterBrain.createCritter("ant", view, 1).setAnimation("walk", 20);
        AnimationDrawable frames = (AnimationDrawable) view.getBackground();
        // After the first ant's bitmaps were recycled, the second ant on the same view must still
        // show a frame whose bitmap is not recycled.
        assertFalse(((BitmapDrawable) frames.getFrame(0)).getBitmap().isRecycled());
    }

    @Test
    public void isPointInCritterUsesTheRunningAnimationsTranslation() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // FileUtils gets the application context before the brain spawns its critter.
        FileUtils.get().setApplicationContext(activity.getApplicationContext());
        FrameLayout overlay = new FrameLayout(activity);
        ImageView view = new ImageView(activity);
        overlay.addView(view, new FrameLayout.LayoutParams(45, 45));
        activity.setContentView(overlay);
        CritterBrain brain = new CritterBrain();
        brain.setResolution(view, 1, 320, 470);
        brain.spawn("ant", 0, 0);
        // Idles the main looper so the spawn settles before hit testing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(brain.isPointInCritter(10, 10));     // no animation: the critter's own position

        CritterAnimation animation = new CritterAnimation(0, 0, 0, 100, 50, 0);
        animation.mTranslateX = 100;
        animation.mTranslateY = 50;
        view.setAnimation(animation);
        // The 45x45 critter at 0,0 is translated by 100,50 and so covers 100–145 by 50–95. 130,70
        // hits; 10,10 and 150,70 miss.
        assertTrue(brain.isPointInCritter(130, 70));
        assertFalse(brain.isPointInCritter(10, 10));
        assertFalse(brain.isPointInCritter(150, 70));
        brain.shutdown();
    }

    @Test
    public void createCritterFallsBackToTheLadybug() {
        ImageView view = new ImageView(Robolectric.setupActivity(Activity.class));
        // Kind names match exactly: an unknown name such as "wasp", or "Ant" with a capital, gives
        // a Ladybug.
        assertEquals(Spider.class, CritterBrain.createCritter("spider", view, 1).getClass());
        assertEquals(Ladybug.class, CritterBrain.createCritter("wasp", view, 1).getClass());
        assertEquals(Ladybug.class, CritterBrain.createCritter("Ant", view, 1).getClass());
    }
}
