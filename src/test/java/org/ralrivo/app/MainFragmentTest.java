/*
 * Robolectric tests of the home page's cards. Frames are simulated as 16 ms of the main looper
 * plus a draw pass. Across those frames, the tests record when each card's enter or exit animation
 * starts, and check the order and the gaps between starts. The tests also check a dragged card's
 * spring-back, the landscape layout and the cycle's progress across rotation, and how a card is
 * fitted into a small screen.
 */
package org.ralrivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    /**
     * The index of each card here is the number in the step strings, so "n0" is the zebra
     * entering.
     */
    private static final int[] CARDS = {R.id.zebra, R.id.rhino, R.id.tiger, R.id.eagle};

    /** One frame: 16 ms of the main looper, then a draw pass so view animations advance. */
    private static void frame(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out, because a zero width or height makes createBitmap
        // throw.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Runs frames until count more cards have started to enter ("n" and the card) or exit ("x"). */
    private static List<String> steps(MainActivity activity, int count, List<Long> times) {
        List<String> steps = new ArrayList<>();
        // Holds each card's last animation; only a new object counts as a new step, so one
        // animation that lasts many frames is recorded once.
        Animation[] seen = new Animation[4];
        // Uptime only advances through frame, so the loop ends after about 3750 frames even if
        // fewer steps appear; the caller's list comparison then fails.
        for (long end = SystemClock.uptimeMillis() + 60000; steps.size() < count && SystemClock.uptimeMillis() < end; ) {
            for (int i = 0; i < 4; i++) {
                Animation animation = activity.findViewById(CARDS[i]).getAnimation();
                String kind = animation == null ? "" : animation.getClass().getSimpleName();
                // charAt(1) is 'n' for EnterAnimation and 'x' for ExitAnimation.
                if (animation != seen[i] && (kind.equals("EnterAnimation") || kind.equals("ExitAnimation"))) {
                    steps.add(kind.charAt(1) + "" + i);
                    times.add(SystemClock.uptimeMillis());
                }
                seen[i] = animation;
            }
            frame(activity);
        }
        return steps;
    }

    private static void assertPaused(List<Long> times) {
        // Checks each gap between consecutive starts; a single time or an empty list passes.
        for (int i = 1; i < times.size(); i++) {
            // 500 ms of animation, then the 2 s pause.
            assertTrue(times.toString(), times.get(i) - times.get(i - 1) >= 2500);
        }
    }

    @Test
    public void cardsEnterInOrderAndLeaveInReverse() throws Exception {
        MainActivity activity = TestApp.start("file:/nonexistent/").get();
        List<Long> times = new ArrayList<>();
        // Four cards come in, leave in reverse, and the cycle starts over with card 0.
        assertEquals("[n0, n1, n2, n3, x3, x2, x1, x0, n0]", steps(activity, 9, times).toString());
        assertPaused(times);
    }

    @Test
    public void draggedCardFollowsFingerAndSpringsBack() throws Exception {
        MainActivity activity = TestApp.start("file:/nonexistent/").get();
        View card = activity.findViewById(R.id.tiger);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) card.getLayoutParams();
        int homeX = lp.leftMargin, homeY = lp.topMargin;
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 150, 120, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 220, 180, 0));
        // The down was at (100, 100) and the last move at (220, 180), so the margins move by the
        // total offset of 120 and 80.
        assertEquals(homeX + 120, lp.leftMargin);
        assertEquals(homeY + 80, lp.topMargin);
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 220, 180, 0));
        // One tick moves it 16 dp along the straight line home, then it snaps home.
        float density = activity.getResources().getDisplayMetrics().density;
        // Idles up to ten 16 ms ticks, until the first spring-back tick moves the card.
        for (int i = 0; i < 10 && lp.leftMargin == homeX + 120; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
        }
        // The start distance is about 144.2 px; after one 16 dp tick at density 1, about 128.2 px
        // should remain, and 1.5 px allows for integer margins.
        double moved = Math.hypot(120, 80) - Math.hypot(lp.leftMargin - homeX, lp.topMargin - homeY);
        assertEquals(16 * density, moved, 1.5);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(homeX, lp.leftMargin);
        assertEquals(homeY, lp.topMargin);

        // Leaving the page while a card springs back: its ticks stop with the page.
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 300, 300, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300, 300, 0));
        // The card is still springing back when the Visit button replaces the page; the second
        // that follows must complete the switch.
        activity.findViewById(R.id.visitButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof VisitMenuFragment);
    }

    @Test
    public void landscapeSwapsTheLayout() throws Exception {
        ActivityController<MainActivity> controller = TestApp.start("file:/nonexistent/");
        MainActivity activity = controller.get();
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        View portraitCard = activity.findViewById(R.id.zebra);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        frame(activity);
        // The fragment survives the configuration change, but its view is rebuilt, so the zebra
        // card is a new object.
        assertSame(page, activity.getSupportFragmentManager().findFragmentById(R.id.content));
        ViewGroup wrapper = (ViewGroup) page.getView();
        assertEquals(1, wrapper.getChildCount());
        assertNotSame(portraitCard, activity.findViewById(R.id.zebra));
        ViewGroup container = (ViewGroup) wrapper.findViewById(R.id.cardsContainer);
        assertEquals(4, container.getChildCount());
        // The landscape cards are 240 x 180 dp.
        float density = activity.getResources().getDisplayMetrics().density;
        // The cast truncates just as the layout code is expected to, so the heights match exactly.
        assertEquals((int) (180 * density), container.getChildAt(0).getLayoutParams().height);

        // Turned back during the pause after a card came in: one cycle goes on with the next card.
        List<Long> times = new ArrayList<>();
        String entered = steps(activity, 1, times).get(0);
        for (int i = 0; i < 40; i++) {
            // Forty frames are about 640 ms, which is past the card's 500 ms entry and inside the
            // pause.
            frame(activity);
        }
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        int next = entered.charAt(1) - '0' + 1;
        // For example, with "n0" before the turn, the next steps are n1 and n2; the rotation
        // neither restarts the cycle nor skips a card.
        assertEquals("[n" + next + ", n" + (next + 1) + "]", steps(activity, 2, times).toString());
        // Index 0 is the start before the turn, so only the gap between the two starts after it is
        // checked.
        assertPaused(times.subList(1, 3));
    }

    /**
     * Config here is the imported Robolectric annotation, which sets the screen qualifiers, and
     * not the app's Config class.
     */
    @Test
    @Config(qualifiers = "w200dp-h300dp")
    public void cardLargerThanContainerShrinksInProportion() throws Exception {
        MainActivity activity = TestApp.start("file:/nonexistent/").get();
        View container = activity.findViewById(R.id.cardsContainer);
        // The 260 x 340 dp card is fitted to the 200 dp width, then still too high, to the height.
        ViewGroup.LayoutParams lp = activity.findViewById(R.id.zebra).getLayoutParams();
        // In integer math, 340 * 200 / 260 is 261 dp, so a container lower than that means fitting
        // to the width alone leaves the card too high.
        assertTrue(container.getHeight() < 340 * 200 / 260 * activity.getResources().getDisplayMetrics().density);
        assertEquals(container.getHeight(), lp.height);
        assertTrue(lp.width < container.getWidth());
        // 260 / 340 is about 0.765; both fitting steps must keep that ratio to within 0.01.
        assertEquals(260.0 / 340, (double) lp.width / lp.height, 0.01);
    }
}
