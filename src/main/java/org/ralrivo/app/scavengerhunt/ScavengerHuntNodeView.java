/*
 * Builds the on-screen card for one hunt node and switches it between three layered child views: a
 * disabled placeholder, the current clue with hint and reveal buttons, and the discovered name
 * with a thumbnail. refreshNodeView finds those children on first use, picks the state from the
 * hunt's target node and the node's discovered or revealed flags, and starts a flip-and-fade when
 * the state changes. Neighbouring cards are linked through nextNode and prevNode so that fades run
 * one after another down the list. cacheState holds the state last shown, so a card is not
 * refreshed again while its fade is still running.
 */
package org.ralrivo.app.scavengerhunt;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import org.ralrivo.app.R;

/**
 * currentState is the state being shown or faded towards; cacheState lags behind it until the fade
 * ends, and while the two differ the card counts as changed.
 */
public class ScavengerHuntNodeView extends FrameLayout {
    private NodeViewState currentState;
    private NodeViewState cacheState;
    private int nodeNumber;

    private LinearLayout currentView;
    private TextView currentTitle;
    private TextView currentClue;
    private ImageButton hintButton;
    private ImageButton revealButton;
    private int clueFontSize;
    private boolean setClueFontSize;

    private ImageView disabledView;
    /**
     * Shared by every card and filled once from the disabled drawable's intrinsic size; a value of
     * zero or less means it is not yet known.
     */
    static int disabledWidth;
    static int disabledHeight;

    private FrameLayout discoveredView;
    private TextView discoveredNumber;
    private TextView discoveredName;
    private ImageView discoveredImage;
    private int nameFontSize;
    private boolean setNameFontSize;

    private Handler handler;

    private HuntNode node;
    private ScavengerHuntNodeView nextNode;
    private ScavengerHuntNodeView prevNode;

    private boolean animationSet;
    /**
     * Read once from the platform's medium animation duration and then reused by every card.
     */
    private static int mediumAnimationTime;

    public ScavengerHuntNodeView(Context context) {
        super(context);
        initialiseViews(context);
    }

    public ScavengerHuntNodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialiseViews(context);
    }

    public ScavengerHuntNodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialiseViews(context);
    }

    public ScavengerHuntNodeView(Context context, HuntNode node) {
        super(context);
        this.node = node;
        initialiseViews(context);
    }

    /**
     * Depends on node being set, because the 1-based nodeNumber is taken from its index in the
     * current hunt; index 0 gives nodeNumber 1 and the title "1. Clue".
     */
    private void initialiseViews(Context context) {
        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.scavenger_hunt_node, this);
        nodeNumber = ScavengerHuntManager.getInstance().getCurrentHunt().getNodeIndex(node.getNodeId()) + 1;
        cacheState = currentState = NodeViewState.DISABLED;
        if (mediumAnimationTime == 0) {
            mediumAnimationTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        }
        animationSet = false;
        // A card that is already the target when built gets no handler, so its first refresh
        // shrinks the clue straight away instead of posting the work.
        if(ScavengerHuntManager.getInstance().getCurrentHunt().getNodeIndex(ScavengerHuntManager.getInstance().getCurrentHunt().getTargetNodeId()) != nodeNumber - 1) {
            handler = new Handler();
        }
    }

    void setNextNode(ScavengerHuntNodeView nextNode) {
        this.nextNode = nextNode;
    }

    void setPrevNode(ScavengerHuntNodeView prevNode) {
        this.prevNode = prevNode;
    }

    NodeViewState getCurrentState() { return currentState; }

    /**
     * Does nothing while a fade is running, because currentState and cacheState only match again
     * once the fade ends.
     */
    public void refreshNodeView() {
        if (currentState == cacheState) {
            if (disabledView == null) {
                disabledView = (ImageView) findViewById(R.id.scavenger_hunt_node_disabled);
                // The size is read from the first card that refreshes, and every later card reuses
                // that cached value.
                if (disabledWidth <= 0) {
                    disabledWidth = disabledView.getDrawable().getIntrinsicWidth();
                }
                if (disabledHeight <= 0) {
                    disabledHeight = disabledView.getDrawable().getIntrinsicHeight();
                }
            }
            if (currentView == null) {
                currentView = (LinearLayout) findViewById(R.id.scavenger_hunt_node_current);
                currentTitle = (TextView) findViewById(R.id.scavenger_hunt_node_current_title);
                currentTitle.setText(nodeNumber + ". Clue");
                currentClue = (TextView) findViewById(R.id.scavenger_hunt_node_current_clue);
                currentClue.setText(node.getClue());
                hintButton = (ImageButton) findViewById(R.id.scavenger_hunt_node_hint_btn);
                hintButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickHintButton();
                    }
                });
                revealButton = (ImageButton) findViewById(R.id.scavenger_hunt_node_reveal_btn);
                revealButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickRevealButton();
                    }
                });
                clueFontSize = 16;
                setClueFontSize = false;
            }
            if (discoveredView == null) {
                discoveredView = (FrameLayout) findViewById(R.id.scavenger_hunt_node_discovered);
                discoveredNumber = (TextView) findViewById(R.id.scavenger_hunt_node_discovered_number);
                discoveredNumber.setText("" + nodeNumber);
                discoveredName = (TextView) findViewById(R.id.scavenger_hunt_node_discovered_name);
                discoveredName.setText(node.getName());
                discoveredImage = (ImageView) findViewById(R.id.scavenger_hunt_node_discovered_img);
                nameFontSize = 20;
                setNameFontSize = false;
                InputStream is = null;
                Drawable d = null;
                try {
                    is = this.getContext().getAssets().open(node.getThumbnailFilename());
                    d = Drawable.createFromStream(is, null);
                } catch (IOException e) {
                    Log.e(ScavengerHuntManager.TAG, e.getMessage(), e);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            Log.e(ScavengerHuntManager.TAG, e.getMessage(), e);
                        }
                    }
                }
                if (d != null) {
                    discoveredImage.setImageDrawable(d);
                }
            }

            // Captures the state shown so far, so the new state chosen below can be compared with
            // it.
            cacheState = currentState;
            // Precedence is target first, then discovered or revealed, then disabled, so the
            // target node shows its clue even if it is already flagged as discovered.
            if (node.getNodeId() == ScavengerHuntManager.getInstance().getCurrentHunt().getTargetNodeId()) {
                if (!setClueFontSize) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                shrinkClueText();
                            }
                        });
                    }
                    else {
                        // There is no handler here, so the clue is shrunk at once and then faded
                        // in. If it has not been laid out yet, getLineCount returns 0 and the size
                        // stays at 16.
                        clueFontSize = shrinkTextSize(currentClue, clueFontSize, 3);
                        currentClue.animate().alpha(1.0f);
                    }
                }
                currentState = NodeViewState.CURRENT;
            } else if (node.isDiscovered() || node.isRevealed()) {
                if (!setNameFontSize) {
                    if (handler == null) {
                        handler = new Handler();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The name is shrunk to fit two lines, and the number text gets the
                            // same size. If layout has not happened yet, setNameFontSize stays
                            // false and the next refresh posts the work again.
                            discoveredNumber.setTextSize(nameFontSize = ScavengerHuntNodeView.this.shrinkTextSize(discoveredName, nameFontSize, 2));
                            setNameFontSize = discoveredName.getLineCount() > 0;
                            if (setNameFontSize) {
                                discoveredName.animate().alpha(1.0f);
                            }
                        }
                    });
                }
                currentState = NodeViewState.DISCOVERED;
            } else {
                currentState = NodeViewState.DISABLED;
            }

            // If the previous card is still animating, this card waits. That card's animation-end
            // listener calls crossFade here once it finishes.
            if (currentState != cacheState && (prevNode == null || !prevNode.hasAnimationSet())) {
                crossFade();
            }
        }
    }

    /**
     * Lowers the size one sp at a time until the text fits in lineCount lines. For example, a clue
     * at 16 sp that wraps to 5 lines might end at 13 sp once it takes 3. A view that has not been
     * laid out reports 0 lines, so its size is returned unchanged.
     */
    private int shrinkTextSize(TextView textView, int textViewSize, int lineCount) {
        while (textView.getLineCount() > lineCount) {
            --textViewSize;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textViewSize);
        }
        return textViewSize;
    }

    /**
     * Until the clue has been laid out (line count 0), this tries again every 100 ms; after that
     * it fades the clue in and stops.
     */
    private void shrinkClueText() {
        clueFontSize = shrinkTextSize(currentClue, clueFontSize, 3);
        setClueFontSize = currentClue.getLineCount() > 0;
        if (setClueFontSize) {
            currentClue.animate().alpha(1.0f);
        }
        else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    shrinkClueText();
                }
            }, 100);
        }
    }
    boolean isStateChanged() {
        return cacheState != currentState;
    }

    boolean hasAnimationSet() {
        return animationSet;
    }

    /**
     * Returns the measured width of the view, not the shared intrinsic size cached in
     * disabledWidth.
     */
    int getDisabledWidth() { return disabledView.getWidth(); }

    int getDisabledHeight() { return disabledView.getHeight(); }

    void onClickHintButton() {
        ScavengerHuntManager.getInstance().requestHintForNode(node.getNodeId());
    }

    /**
     * The node is marked revealed before the target moves on, so the refresh that follows shows it
     * as discovered and the next node as current.
     */
    void onClickRevealButton() {
        node.reveal();
        ScavengerHuntManager.getInstance().getCurrentHunt().nextTarget();
        ScavengerHuntManager.getInstance().refresh();
    }

    /**
     * Only moves into CURRENT or DISCOVERED are animated; a card whose new state is DISABLED is
     * left as it is.
     */
    void crossFade() {
        switch(currentState) {
            case CURRENT:
                if (cacheState != currentState) {
                    crossFade(disabledView, currentView);
                }
                break;
            case DISCOVERED:
                // The view fading out is the clue if the card was current; otherwise it is the
                // disabled placeholder, as when a node is revealed or discovered without having
                // been current.
                crossFade(cacheState == NodeViewState.CURRENT ? currentView : disabledView, discoveredView);
                break;
        }
    }

    private void crossFade(final View from, View to) {
        // Stays true until the incoming fade ends, which blocks the next card's refresh from
        // starting its own fade.
        animationSet = true;
        // Set the content view to 0% opacity but visible, so that it is visible
        // (but fully transparent) during the animation.
        to.setAlpha(0f);
        to.setVisibility(View.VISIBLE);

        // Animate the content view to 100% opacity.
        to.animate()
                .alpha(1f)
                .rotationY(0f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(mediumAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Once the fade ends, the card counts as settled. The next card is then
                        // started only if its own state changed, which gives the step-by-step
                        // cascade down the list.
                        cacheState = currentState;
                        animationSet = false;
                        if (nextNode != null && nextNode.isStateChanged()) {
                            nextNode.crossFade();
                            ScavengerHuntManager.getInstance().scrollToCurrentNode();
                        }
                    }
                });

        // Animate the outgoing view to 0% opacity. After the animation ends,
        // set its visibility to GONE as an optimization step (it won't
        // participate in layout passes, etc.)
        from.animate()
                .alpha(0f)
                .rotationY(180f)
                .setDuration(mediumAnimationTime)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        from.setVisibility(View.GONE);
                    }
                });
    }

    enum NodeViewState {
        DISABLED,
        CURRENT,
        DISCOVERED
    }
}
