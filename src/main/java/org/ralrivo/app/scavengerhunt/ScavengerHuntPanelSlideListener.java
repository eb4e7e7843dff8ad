/*
 * Ties the scavenger hunt panel to the sliding-up panel's callbacks. While the panel slides, its
 * wrapper and bamboo views fade in step with the slide offset. A refresh asked for through
 * requestRefreshOnExpand is held until the panel next reaches the expanded state, then runs once.
 */
package org.ralrivo.app.scavengerhunt;

import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.ralrivo.app.R;

public class ScavengerHuntPanelSlideListener implements SlidingUpPanelLayout.PanelSlideListener {
    private boolean requestRefreshOnExpand = false;

    public void requestRefreshOnExpand() {
        requestRefreshOnExpand = true;
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        View content = panel.findViewById(R.id.scavenger_hunt_wrapper);
        // The offset runs from 0 when collapsed to 1 when expanded, so the content is fully
        // transparent when collapsed and opaque when open.
        content.setAlpha(slideOffset);
        panel.findViewById(R.id.scavenger_hunt_bamboo).setAlpha(slideOffset);
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        switch(newState) {
            case EXPANDED:
                onPanelExpanded(panel, previousState);
                break;
            case COLLAPSED:
                onPanelCollapsed(panel, previousState);
                break;
        }
    }

    private void onPanelExpanded(View panel, SlidingUpPanelLayout.PanelState previousState) {
        // The flag is cleared before refresh, so each request leads to one refresh at most,
        // however many requests came before the expand.
        if (requestRefreshOnExpand) {
            requestRefreshOnExpand = false;
            ScavengerHuntManager.getInstance().refresh();
        }
    }

    private void onPanelCollapsed(View panel, SlidingUpPanelLayout.PanelState previousState) {

    }
}
