/*
 * Hosts every page in R.id.content and the critter overlay above it. onCreate gives the singletons
 * their context and DP scale, then shows the home page on a fresh launch and builds the critter
 * brain. The critter is first spawned only from the overlay's layout listener, once the screen
 * size is known; later resumes spawn again, pauses stop it, and destroy shuts it down. The bar
 * buttons clear the back stack and replace the page, while detail pages are pushed so Back returns
 * to their menu. Touches that land on the critter are taken before the page sees them.
 */
package org.ralrivo.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.ralrivo.app.audio.AudioManager;
import org.ralrivo.app.critters.CritterBrain;
import org.ralrivo.app.model.DatabaseManager;
import org.ralrivo.app.model.WeatherManager;
import org.ralrivo.app.util.FileUtils;
import org.ralrivo.app.util.GraphicsUtils;

/**
 * Sets the app up, switches the pages from the button bar and hosts the critter overlay.
 */
public class MainActivity extends FragmentActivity {
    private CritterBrain mCritterBrain;
    private ImageView mCritterView;
    private boolean mCritterViewLaidOut = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        FileUtils.get().setApplicationContext(context);
        AudioManager.get().setApplicationContext(context);
        GraphicsUtils.get().setDPScale(getResources().getDisplayMetrics().density);
        // The results are discarded; these calls come after the contexts and the DP scale above
        // are set.
        DatabaseManager.get();
        WeatherManager.get();

        setContentView(R.layout.activity_main);
        // On recreation, for example after a rotation, the fragment manager restores the current
        // page, so neither the launch sound nor a second home page is added.
        if (savedInstanceState == null) {
            AudioManager.get().onAppLaunched();
            showPage(new MainFragment());
        }

        // The script is read through FileUtils, so the brain comes after its context is set.
        mCritterBrain = new CritterBrain();
        mCritterView = (ImageView) findViewById(R.id.critter);
        View overlay = (View) mCritterView.getParent();
        overlay.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The script gets the screen size in dp on the first layout and on each turn.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    mCritterBrain.setResolution(mCritterView, metrics.density,
                            (int) ((right - left) / metrics.density), (int) ((bottom - top) / metrics.density));
                    if (!mCritterViewLaidOut) {
                        // The first critter waits for its view and the screen size.
                        mCritterViewLaidOut = true;
                        mCritterBrain.spawnCritter();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume comes before any layout, so it does nothing and the listener spawns
        // the first critter.
        if (mCritterViewLaidOut) {
            mCritterBrain.spawnCritter();
        }
    }

    @Override
    protected void onPause() {
        mCritterBrain.stopCritter();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mCritterBrain.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only a down on the critter is consumed; misses, and every other action including the
        // later up, go on to the page.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The critter is placed in the overlay's coordinates, which start below any status bar.
            int[] overlay = new int[2];
            ((View) mCritterView.getParent()).getLocationInWindow(overlay);
            if (mCritterBrain.isPointInCritter(event.getX() - overlay[0], event.getY() - overlay[1])) {
                mCritterBrain.tapCritter();
                mCritterBrain.endStepEarly();
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The button bar: each button opens its page in place of the current one.
     */
    public void onNavigationButton(View button) {
        // The home button and any other id fall through to the home page.
        switch (button.getId()) {
            case R.id.visitButton: showPage(VisitMenuFragment.newInstance()); break;
            case R.id.newsButton: showPage(NewsMenuFragment.newInstance()); break;
            case R.id.mapButton: showPage(MapFragment.newInstance()); break;
            default: showPage(new MainFragment()); break;
        }
    }

    /**
     * The map's category buttons carry their marker identifier as their tag.
     */
    public void onMapButton(View button) {
        // The tap is dropped unless the current page is the map, and the tag must be a String.
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.content);
        if (page instanceof MapFragment) {
            ((MapFragment) page).show((String) button.getTag());
        }
    }

    public void onScavengerHuntButton(View button) {
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.content);
        if (page instanceof MapFragment) {
            ((MapFragment) page).showScavengerHunt();
        }
    }

    /**
     * Pushed so Back returns to the menu; a bar button later clears the stack again.
     */
    public void pushVisitDetail(int index) {
        pushPage(VisitDetailFragment.newInstance(index));
    }

    public void pushNewsDetail(int index) {
        pushPage(NewsDetailFragment.newInstance(index));
    }

    private void showPage(Fragment page) {
        FragmentManager manager = getSupportFragmentManager();
        // A null name with INCLUSIVE pops every back-stack entry, so after a bar button no detail
        // page is left to go Back to.
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        manager.beginTransaction().replace(R.id.content, page).commit();
    }

    private void pushPage(Fragment page) {
        getSupportFragmentManager().beginTransaction().replace(R.id.content, page).addToBackStack(null).commit();
    }
}
