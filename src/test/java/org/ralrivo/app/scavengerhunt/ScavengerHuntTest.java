/*
 * Plays scavenger hunts through the UI and tests ScavengerHunt's rules directly. Each UI test
 * starts the app, opens the map with MapTest.openMap and moves the player with MapTest.fix. It
 * presses buttons and dialog OKs and reads hunt state from ScavengerHuntManager, whose singleton
 * TestApp.start clears for every test. run idles the main looper in 16 ms frames and draws the
 * window after each one, because the panel and the card flips move only on draws. The helpers use
 * the activity field, so each test must set it before calling them.
 */
package org.ralrivo.app.scavengerhunt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralrivo.app.MainActivity;
import org.ralrivo.app.MainFragment;
import org.ralrivo.app.MapTest;
import org.ralrivo.app.R;
import org.ralrivo.app.TestApp;
import org.ralrivo.app.model.ScavengerHuntData;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScavengerHuntTest {
    /**
     * Set at the start of each test; view, card, clickOk and run all read it.
     */
    private MainActivity activity;

    /** Idles the main looper in frames and draws each: the panel and the card flips move on draws. */
    private void run(long millis) {
        // A 1x1 canvas is enough, since the drawing only drives the animations and its output is
        // thrown away.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // 1000 ms is 63 frames of 16 ms, the last starting at 992.
        for (long t = 0; t < millis; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private View card(int index) {
        // Each hunt node has one card, a child of the nodes row in hunt order.
        return ((ViewGroup) view(R.id.scavenger_hunt_nodes)).getChildAt(index);
    }

    /** Checks that back leaves the dialog up, then closes it with its OK button. */
    private void clickOk(String tag) {
        // The dialog is found through its fragment tag. Back must not close it, but the OK button
        // must.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.scavenger_hunt_dialog_ok).performClick();
        run(1000);
        assertFalse(dialog.isShowing());
    }

    private ScavengerHunt startHunt() {
        // Start opens a dialog tagged "sh_start", and the hunt begins once its OK is pressed.
        view(R.id.scavenger_hunt_start).performClick();
        run(1500);
        clickOk("sh_start");
        return ScavengerHuntManager.getInstance().getCurrentHunt();
    }

    private void discover(HuntNode node) {
        // A fix at the node's own coordinates; the 1500 ms run lets the discovery animations
        // finish.
        MapTest.fix(node.getLatitude(), node.getLongitude());
        run(1500);
    }

    @Test
    public void playHuntFromStartToScore() throws Exception {
        activity = TestApp.start("file:/nonexistent/").get();
        GoogleMap map = MapTest.openMap(activity);
        List<Marker> markers = TestApp.field(map, "markers");
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) view(R.id.sliding_layout);
        assertEquals("Start", text(panel, R.id.scavenger_hunt_start));

        MapTest.fix(37.73118, -122.50645); // at the Tortoise, in hunt 1
        ScavengerHunt hunt = startHunt();
        // Ordered from the nearest node beyond 50 m: the Flamingo in hunt 1, the Komodo Dragon in hunt 2.
        assertEquals(hunt.getHuntId() == 1 ? 6 : 10, hunt.getTargetNodeId());
        assertEquals(View.VISIBLE, view(R.id.scavenger_hunt_content).getVisibility());
        int count = hunt.getNodeCount();

        HuntNode first = hunt.getNodes()[0];
        discover(first);
        assertTrue(first.isDiscovered());
        // A discovery vibrates for 500 ms.
        assertEquals(500, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Marker 0 is "You are here" from the fixes, so the discovered node's star comes next.
        Marker star = markers.get(1);
        assertEquals("1: " + first.getName(), TestApp.field(star, "title"));
        // The camera centres on the new star and the panel opens fully.
        assertEquals(star.getPosition(), MapTest.camera(map).target);
        assertEquals(PanelState.EXPANDED, panel.getPanelState());
        View discovered = card(0).findViewById(R.id.scavenger_hunt_node_discovered);
        assertEquals(View.VISIBLE, discovered.getVisibility());
        assertEquals("1", text(discovered, R.id.scavenger_hunt_node_discovered_number));
        assertEquals(first.getName(), text(discovered, R.id.scavenger_hunt_node_discovered_name));
        assertNotNull(((ImageView) discovered.findViewById(R.id.scavenger_hunt_node_discovered_img)).getDrawable());
        View clue = card(1).findViewById(R.id.scavenger_hunt_node_current);
        assertEquals(View.VISIBLE, clue.getVisibility());
        assertEquals(hunt.getNodes()[1].getClue(), text(clue, R.id.scavenger_hunt_node_current_clue));

        View huntButton = view(R.id.mapScavengerHuntButton);
        // The hunt button hides the hunt's markers and deselects itself; a second click shows them
        // again.
        huntButton.performClick();
        assertFalse((boolean) TestApp.field(star, "visible"));
        assertFalse(huntButton.isSelected());
        huntButton.performClick();
        assertTrue((boolean) TestApp.field(star, "visible"));

        // Revealing the second node skips it. The target moves to the third node, and the second
        // progress slot shows the square-circle drawable.
        clue.findViewById(R.id.scavenger_hunt_node_reveal_btn).performClick();
        run(1000);
        assertTrue(hunt.getNodes()[1].isRevealed());
        assertEquals(hunt.getNodes()[2].getNodeId(), hunt.getTargetNodeId());
        ImageView skipped = ((ViewGroup) view(R.id.scavenger_hunt_progressbar)).getChildAt(1)
                .findViewById(R.id.scavenger_hunt_progressbar_node_foreground);
        assertEquals(R.drawable.sh_tracksquare_circle, shadowOf(skipped.getDrawable()).getCreatedFromResId());
        // Each remaining target is found with a fix at its position until the hunt completes.
        while (!hunt.isHuntComplete()) {
            discover(hunt.getNode(hunt.getTargetNodeId()));
        }
        View cards = (View) view(R.id.scavenger_hunt_nodes).getParent();
        // The card strip has scrolled along as nodes were found.
        assertTrue(cards.getScrollX() > 0);

        DialogFragment score = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sh_score");
        // One node was revealed rather than found, so the score is one less than the node count.
        assertEquals((count - 1) + " / " + count, text(score.getDialog().getWindow().getDecorView(), R.id.scavenger_hunt_dialog_score));
        clickOk("sh_score");
        // Closing the score removes the hunt's markers and resets the panel, the card scroll and
        // the start button.
        assertEquals(1, markers.size()); // "You are here" only
        assertEquals(View.VISIBLE, view(R.id.scavenger_hunt_start_ctr).getVisibility());
        assertEquals(View.GONE, view(R.id.scavenger_hunt_content).getVisibility());
        assertEquals(View.GONE, view(R.id.scavenger_hunt_progressbar).getVisibility());
        assertEquals(0, cards.getScrollX());
        assertEquals("Start", text(panel, R.id.scavenger_hunt_start));
    }

    @Test
    public void hintShowsACircleNearTheTargetThatFadesOut() throws Exception {
        activity = TestApp.start("file:/nonexistent/").get();
        GoogleMap map = MapTest.openMap(activity);
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) view(R.id.sliding_layout);
        HuntNode target = startHunt().getNodes()[0];
        panel.setPanelState(PanelState.EXPANDED);
        run(1000);

        // Wall-clock time, because the fade runs on a Timer thread and not on the looper.
        long started = System.currentTimeMillis();
        card(0).findViewById(R.id.scavenger_hunt_node_hint_btn).performClick();
        Circle circle = ((List<Circle>) TestApp.field(map, "circles")).get(0);
        LatLng center = TestApp.field(circle, "center");
        double distance = SphericalUtil.computeDistanceBetween(center, new LatLng(target.getLatitude(), target.getLongitude()));
        // The hint circle's centre lies between about 30 m and 135 m from the target, and the
        // camera centres on it.
        assertTrue(distance > 29.9 && distance < 135.1);
        assertTrue((boolean) TestApp.field(circle, "visible"));
        assertEquals(center.latitude, MapTest.camera(map).target.latitude, 1e-5);
        // The fade runs on wall-clock time from a Timer thread: wait for it for real.
        while ((boolean) TestApp.field(circle, "visible") && System.currentTimeMillis() - started < 15000) {
            Thread.sleep(40);
            run(16);
        }
        assertFalse((boolean) TestApp.field(circle, "visible"));
        // The fade takes at least 5 s. It ends fully transparent and with the panel collapsed.
        assertTrue(System.currentTimeMillis() - started >= 5000);
        assertEquals(0, Color.alpha((int) TestApp.field(circle, "fillColor")));
        assertEquals(PanelState.COLLAPSED, panel.getPanelState());
    }

    @Test
    public void leavingTheMapWhileAHintFadesKeepsTheAppRunning() throws Exception {
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A default handler catches exceptions thrown on other threads, such as the fade's Timer.
        // It is restored in finally so the tests after this one keep the old handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            activity = TestApp.start("file:/nonexistent/").get();
            MapTest.openMap(activity);
            startHunt();
            ((SlidingUpPanelLayout) view(R.id.sliding_layout)).setPanelState(PanelState.EXPANDED);
            run(1000);
            card(0).findViewById(R.id.scavenger_hunt_node_hint_btn).performClick();
            // Leaves the map while the hint is still fading, then keeps the looper running for 6 s
            // of real time, past the fade.
            view(R.id.homeButton).performClick();
            for (long started = System.currentTimeMillis(); System.currentTimeMillis() - started < 6000; ) {
                Thread.sleep(40);
                run(16);
            }
            // Comparing with an empty list makes a failure print the exceptions that were caught.
            assertEquals(new ArrayList<Throwable>(), uncaught);
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MainFragment);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void progressLastsAcrossRestartsUntilNoHuntsAreLeft() throws Exception {
        ActivityController<MainActivity> app = TestApp.start("file:/nonexistent/");
        activity = app.get();
        MapTest.openMap(activity);
        ScavengerHunt hunt = startHunt();
        HuntNode first = hunt.getNodes()[0];
        discover(first);
        // The activity is fully destroyed, and the next start clears the singletons. Any progress
        // that comes back must have been kept outside them.
        app.pause().stop().destroy();

        activity = TestApp.start("file:/nonexistent/").get();
        List<Marker> markers = TestApp.field(MapTest.openMap(activity), "markers");
        // The start button reads "Resume" for a hunt in progress.
        assertEquals("Resume", text(activity.getWindow().getDecorView(), R.id.scavenger_hunt_start));
        assertEquals(hunt.getHuntId(), ScavengerHuntManager.getInstance().getCurrentHunt().getHuntId());
        // No fix has come since the restart, so there is no "You are here" marker and the found
        // node's star is marker 0.
        assertEquals("1: " + first.getName(), TestApp.field(markers.get(0), "title"));

        // Every hunt in the manager is run to its end by stepping its target.
        SparseArray<ScavengerHunt> hunts = TestApp.field(ScavengerHuntManager.getInstance(), "hunts");
        for (int i = 0; i < hunts.size(); i++) {
            while (!hunts.valueAt(i).isHuntComplete()) {
                hunts.valueAt(i).nextTarget();
            }
        }
        view(R.id.scavenger_hunt_start).performClick();
        run(1000);
        // With no hunts left, the start button hides and the "none" view shows.
        assertEquals(View.GONE, view(R.id.scavenger_hunt_start).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.scavenger_hunt_start_none).getVisibility());
    }

    @Test
    public void scoreDialogOutlivesTheActivity() throws Exception {
        ActivityController<MainActivity> app = TestApp.start("file:/nonexistent/");
        activity = app.get();
        MapTest.openMap(activity);
        ScavengerHunt hunt = startHunt();
        discover(hunt.getNodes()[0]);
        while (!hunt.isHuntComplete()) {
            // After the first discovery, each remaining target is revealed from its own card, so
            // the score is 1 out of the node count.
            card(hunt.getNodeIndex(hunt.getTargetNodeId())).findViewById(R.id.scavenger_hunt_node_reveal_btn).performClick();
            run(1000);
        }
        // The fragment manager recreates the score dialog under its tag.
        activity = app.recreate().get();
        run(1000);
        DialogFragment score = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sh_score");
        assertEquals("1 / " + hunt.getNodeCount(), text(score.getDialog().getWindow().getDecorView(), R.id.scavenger_hunt_dialog_score));
        clickOk("sh_score");
        assertEquals(View.VISIBLE, view(R.id.scavenger_hunt_start_ctr).getVisibility());
        assertEquals(View.GONE, view(R.id.scavenger_hunt_content).getVisibility());
    }

    @Test
    public void resumedHuntFlipsItsCardsOneAfterAnother() throws Exception {
        activity = TestApp.start("file:/nonexistent/").get();
        MapTest.openMap(activity);
        ScavengerHunt hunt = startHunt();
        discover(hunt.getNodes()[0]);
        discover(hunt.getNodes()[1]);
        // Opening the map again and pressing Start resumes the hunt, so the two found cards flip
        // in turn.
        MapTest.openMap(activity);
        view(R.id.scavenger_hunt_start).performClick();
        ScavengerHuntNodeView first = (ScavengerHuntNodeView) card(0), second = (ScavengerHuntNodeView) card(1);
        // The second card waits for the first one's flip.
        assertTrue(first.hasAnimationSet());
        assertFalse(second.hasAnimationSet());
        run(1000);
        assertEquals(View.VISIBLE, second.findViewById(R.id.scavenger_hunt_node_discovered).getVisibility());
        // After 1000 ms the second card has flipped to its found face and cleared its animation.
        assertFalse(second.hasAnimationSet());
    }

    private static String ids(ScavengerHunt hunt) {
        // The node ids separated by spaces, with the last space trimmed.
        String ids = "";
        for (HuntNode node : hunt.getNodes()) {
            ids += node.getNodeId() + " ";
        }
        return ids.trim();
    }

    @Test
    public void huntRules() throws Exception {
        // Starting the app loads the animal data the hunts look up.
        TestApp.start("file:/nonexistent/");
        // The Rock Hyrax (11) has no hunt data and 99 no animal: both are dropped.
        ScavengerHunt hunt = new ScavengerHunt(new ScavengerHuntData(1, new ArrayList<>(Arrays.asList(1, 6, 11, 99, 8, 3))));
        assertEquals("1 6 8 3", ids(hunt));
        // At the Tortoise (8) the Flamingo (6) is the nearest node beyond 50 m.
        LatLng atTortoise = new LatLng(37.73118, -122.50645);
        hunt.setOrderByLocation(atTortoise);
        // The original order 1 6 8 3 is rotated to start at the Flamingo, giving 6 8 3 1.
        assertEquals("6 8 3 1", ids(hunt));
        // Two Tortoise nodes, both within 50 m: the order stays.
        ScavengerHunt near = new ScavengerHunt(2, 2);
        near.addNode(8);
        near.addNode(8);
        HuntNode firstNear = near.getNodes()[0];
        near.setOrderByLocation(atTortoise);
        // When no node lies beyond 50 m, the order is left as it was, including the same first
        // node object.
        assertSame(firstNear, near.getNodes()[0]);

        assertTrue(hunt.isNewHunt());
        hunt.getNodes()[0].discover();
        assertFalse(hunt.isNewHunt());
        hunt.getNodes()[3].reveal();
        assertTrue(hunt.isNewHunt());
        // A hunt built with the arguments 3 and 0 is not new.
        assertFalse(new ScavengerHunt(3, 0).isNewHunt());

        // Six steps on a four-node hunt go past its end. Further calls return -1, and the target
        // id stays -1 once the hunt is complete.
        for (int i = 0; i < 6; i++) {
            hunt.nextTarget();
        }
        assertEquals(-1, hunt.nextTarget());
        assertTrue(hunt.isHuntComplete());
        assertEquals(-1, hunt.getTargetNodeId());
    }
}
