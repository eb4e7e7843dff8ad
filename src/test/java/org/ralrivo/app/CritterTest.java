package org.ralrivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralrivo.app.animations.CritterAnimation;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The wandering bug, driven by the real critters.js. Robolectric runs view animations itself from
 * Choreographer frames, not from draw passes; unpaused, those frames push the clock on and run
 * every step to its end within one idle, so the Choreographer is paused and follows the idled clock.
 */
@RunWith(RobolectricTestRunner.class)
public class CritterTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Object brain;
    private ImageView view;

    @Before
    public void setUp() throws Exception {
        ShadowChoreographer.setPaused(true);
        controller = TestApp.start("file:/nonexistent/", true);
        activity = controller.get();
        brain = TestApp.field(activity, "mCritterBrain");
        view = (ImageView) activity.findViewById(R.id.critter);
    }

    private Object critter() throws Exception {
        return TestApp.field(brain, "mCritter");
    }

    private CritterAnimation step() {
        return view.getAnimation() instanceof CritterAnimation ? (CritterAnimation) view.getAnimation() : null;
    }

    /** Idles in 20 ms steps until the condition holds, at most limitMs; returns the time it took. */
    private long runUntil(long limitMs, Callable<Boolean> condition) throws Exception {
        long start = SystemClock.uptimeMillis();
        while (!condition.call()) {
            assertTrue("timed out", SystemClock.uptimeMillis() - start < limitMs);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
        return SystemClock.uptimeMillis() - start;
    }

    private boolean offScreen(CritterAnimation a) {
        View overlay = (View) view.getParent();
        // Within a pixel, for float rounding at the step's end.
        return a.mTranslateX < 1 - view.getWidth() || a.mTranslateX > overlay.getWidth() - 1
                || a.mTranslateY < 1 - view.getHeight() || a.mTranslateY > overlay.getHeight() - 1;
    }

    private boolean onScreenMidStep() {
        CritterAnimation a = step();
        View overlay = (View) view.getParent();
        float x = a == null ? -1 : a.mTranslateX + view.getWidth() / 2f;
        float y = a == null ? -1 : a.mTranslateY + view.getHeight() / 2f;
        return a != null && a.hasStarted() && !a.hasEnded()
                && x > 0 && x < overlay.getWidth() && y > 0 && y < overlay.getHeight();
    }

    private boolean touch(int action, float x, float y) {
        return activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void critterWandersLeavesAndTheNextComesUnlessPaused() throws Exception {
        runUntil(1000, () -> critter() != null);
        assertEquals(View.VISIBLE, view.getVisibility());
        Set<CritterAnimation> steps = new HashSet<>();
        boolean[] framed = {false};
        CritterAnimation[] last = {null};
        runUntil(300_000, () -> {
            if (step() != null) {
                steps.add(last[0] = step());
            }
            framed[0] |= view.getBackground() instanceof AnimationDrawable
                    && ((AnimationDrawable) view.getBackground()).getNumberOfFrames() > 1;
            return critter() == null;
        });
        assertTrue(steps.size() >= 2);
        assertTrue(framed[0]);
        assertTrue(offScreen(last[0]));
        assertEquals(View.GONE, view.getVisibility());

        long delay = runUntil(9000, () -> critter() != null);
        assertTrue("delay " + delay, delay >= 4980 && delay <= 8020);

        // Paused, the bug about carries on and leaves, and no next one comes until the app resumes.
        controller.pause();
        runUntil(300_000, () -> critter() == null);
        shadowOf(Looper.getMainLooper()).idleFor(9, TimeUnit.SECONDS);
        assertNull(critter());
        controller.resume();
        assertNotNull(critter());
    }

    @Test
    public void tapMakesTheCritterFleeAndAMissReachesThePage() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Callable<Long> tapSounds = () -> players.stream().filter(p -> p.getSourceResId() == R.raw.bongo_click).count();
        runUntil(60_000, this::onScreenMidStep);

        // A miss: the Visit or News button, whichever is farther from the bug, gets the tap; the
        // bug's tap sound does not play.
        View visit = activity.findViewById(R.id.visitButton);
        View news = activity.findViewById(R.id.newsButton);
        float bugX = step().mTranslateX + view.getWidth() / 2f;
        View button = Math.abs(visit.getX() + visit.getWidth() / 2f - bugX)
                > Math.abs(news.getX() + news.getWidth() / 2f - bugX) ? visit : news;
        int[] at = new int[2];
        button.getLocationInWindow(at);
        touch(MotionEvent.ACTION_DOWN, at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f);
        touch(MotionEvent.ACTION_UP, at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f);
        Class<?> page = button == visit ? VisitMenuFragment.class : NewsMenuFragment.class;
        runUntil(1000, () -> page.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content)));
        assertEquals(0L, (long) tapSounds.call());

        // A hit on the bug mid-step. On a device the first draw gives the animation the UI
        // thread's handler, so clearAnimation posts its end; Robolectric draws nothing.
        runUntil(60_000, this::onScreenMidStep);
        CritterAnimation walk = step();
        walk.setListenerHandler(new Handler(Looper.getMainLooper()));
        float x = walk.mTranslateX;
        float y = walk.mTranslateY;
        assertTrue(touch(MotionEvent.ACTION_DOWN, x + view.getWidth() / 2f, y + view.getHeight() / 2f));
        assertEquals(1L, (long) tapSounds.call());
        // The stopped step reports its end, and the flee starts where the bug stood.
        shadowOf(Looper.getMainLooper()).idle();
        CritterAnimation flee = step();
        assertEquals("flee", TestApp.field(critter(), "mCurrentAnimationName"));
        PointF from = TestApp.field(flee, "mFrom");
        assertEquals(x, from.x, 0.01f);
        assertEquals(y, from.y, 0.01f);
        runUntil(3500, () -> critter() == null);   // fast: it can cross most of the screen
        assertTrue(offScreen(flee));
        runUntil(8020, () -> critter() != null);
    }
}
