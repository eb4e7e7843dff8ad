/*
 * Draws one square of the hunt's progress bar. Each square gets an equal share of a LinearLayout
 * row and shows a stage image: blank, current, completed with a star, or completed with a circle.
 * refreshNodeView must run after the square has been added to that LinearLayout and before any
 * call to setStage, because that method finds the image views and sets the layout weight.
 */
package org.ralrivo.app.scavengerhunt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.ralrivo.app.R;

public class ScavengerHuntProgressBarNode extends FrameLayout {
    /**
     * Only the constructor that takes a nodeId sets it; any other constructor leaves it at 0.
     */
    private int nodeId;

    private ImageView background;
    private ImageView foreground;

    public ScavengerHuntProgressBarNode(Context context) {
        super(context);
        initialiseViews(context);
    }

    public ScavengerHuntProgressBarNode(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialiseViews(context);
    }

    public ScavengerHuntProgressBarNode(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialiseViews(context);
    }

    public ScavengerHuntProgressBarNode(Context context, int nodeId) {
        super(context);
        this.nodeId = nodeId;
        initialiseViews(context);
    }

    private void initialiseViews(Context context) {
        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.scavenger_hunt_progressbar_node, this);
    }

    public void refreshNodeView() {
        background = (ImageView) findViewById(R.id.scavenger_hunt_progressbar_node_background);
        foreground = (ImageView) findViewById(R.id.scavenger_hunt_progressbar_node_foreground);
        // The cast needs the square's parent to be a LinearLayout, and it must already have been
        // added there, or the params would be null.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.getLayoutParams();
        // Each square gets weight 1/nodeCount, so with 5 nodes each gets 0.2 and together they
        // fill the row.
        params.weight = 1.0f / ScavengerHuntManager.getInstance().getCurrentHunt().getNodeCount();
        this.setLayoutParams(params);
        // Every refresh puts the square back to BLANK, so the caller has to set the real stage
        // again afterwards.
        setStage(ProgressStage.BLANK);
    }

    public int getNodeId() { return nodeId; }

    public void setStage(ProgressStage stage) {
        switch(stage) {
            case BLANK:
                background.setImageResource(R.drawable.sh_tracksquare_blank);
                foreground.setVisibility(GONE);
                break;
            case CURRENT:
                background.setImageResource(R.drawable.sh_tracksquare_current);
                foreground.setVisibility(GONE);
                break;
            // DISCOVERED and SKIPPED share the completed background and differ only in the
            // overlay, which is a star for DISCOVERED and a circle for SKIPPED.
            case DISCOVERED:
                background.setImageResource(R.drawable.sh_tracksquare_complete);
                foreground.setImageResource(R.drawable.sh_tracksquare_star);
                foreground.setVisibility(VISIBLE);
                break;
            case SKIPPED:
                background.setImageResource(R.drawable.sh_tracksquare_complete);
                foreground.setImageResource(R.drawable.sh_tracksquare_circle);
                foreground.setVisibility(VISIBLE);
                break;
        }
    }

    enum ProgressStage {
        BLANK,
        CURRENT,
        DISCOVERED,
        SKIPPED
    }
}
