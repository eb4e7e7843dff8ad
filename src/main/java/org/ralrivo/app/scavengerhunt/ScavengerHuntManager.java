/*
 * Keeps one shared manager that loads hunts from the database, picks or resumes a current hunt and
 * saves it to an app-private file with Java serialization. It also builds one node view and one
 * progress-bar entry per node of that hunt inside the two ViewGroups handed to init, and moves the
 * target forward when a location update comes within range. init must run first, since it supplies
 * the context and containers that the loading, view and file code all use. resumeHunt then fills
 * the views, onLocationChanged drives discovery, and refresh, also triggered by layout changes,
 * updates the views and reports completion once per started hunt through the handledHuntEnd flag.
 */
package org.ralrivo.app.scavengerhunt;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ralrivo.app.model.DatabaseManager;
import org.ralrivo.app.model.ScavengerHuntData;

public class ScavengerHuntManager {
    public static final String TAG = "ScavengerHuntManager";

    public static final String SCAVENGER_HUNT_DATA_ID = "scavenger_hunt_data_id";
    /**
     * Compared with the great-circle distance from SphericalUtil in onLocationChanged; a fix at
     * exactly 50 m still counts as a discovery.
     */
    static final float MAXIMUM_DISCOVERY_RANGE = 50; // meters

    /**
     * The same file is read by loadCurrentHunt and overwritten by saveCurrentHunt.
     */
    private static final String CURRENT_HUNT_FILENAME = "ralrivo_sh_currhunt"; // Scavenger Hunt Current Hunt

    private static ScavengerHuntManager instance = null;

    private ScavengerHuntListener listener;

    private long scavengerHuntDataId = 0;

    /**
     * Creates the instance on the first call and returns that same object afterwards; the layout
     * listener in init also reaches the manager through here.
     */
    public static ScavengerHuntManager getInstance() {
        if (instance == null)
            instance = new ScavengerHuntManager();
        return instance;
    }

    public void setScavengerHuntDataId(long scavengerHuntDataId) {
        this.scavengerHuntDataId = scavengerHuntDataId;
    }

    public long getScavengerHuntDataId() {
        return scavengerHuntDataId;
    }

    private ScavengerHuntManager() {
    }

    /**
     * Keyed by hunt ID; loadCurrentHunt replaces the entry for the saved hunt, so the map and
     * currentHunt share one object holding the saved progress.
     */
    private SparseArray<ScavengerHunt> hunts = new SparseArray<>();
    private boolean inited = false;

    private Context context;
    private ViewGroup nodesContainer;
    private ViewGroup progressBar;

    /**
     * Alternates on each layout-change callback, so refresh runs on every other callback rather
     * than on all of them.
     */
    private boolean changingLayout;
    private ScavengerHunt currentHunt = null;

    /**
     * handledHuntEnd starts true, so no completion event can fire until resumeHunt starts a new
     * hunt.
     */
    public void init(Context context, ViewGroup nodesContainer, ViewGroup progressBar, ScavengerHuntListener listener) {
        if (!inited) {
            this.listener = listener;

            this.context = context;
            this.nodesContainer = nodesContainer;
            changingLayout = false;
            handledHuntEnd = true;
            this.nodesContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // called too many times
                    if (!changingLayout) {
                        // The next layout change, which the resizing posted by refresh can cause,
                        // only clears the flag instead of refreshing again.
                        changingLayout = true;
                        ScavengerHuntManager.getInstance().refresh();
                    } else {
                        changingLayout = false;
                    }
                }
            });
            this.progressBar = progressBar;

            reloadHunts();
            inited = hunts.size() == 0;
        }
    }

    public synchronized void reloadHunts() {
        reloadHunts(false);
    }

    /**
     * Builds one ScavengerHunt per database row; a row whose ID is already mapped is logged and
     * dropped, so the instance already held, with its progress, is kept. The saved current hunt is
     * then loaded and swapped into the map.
     */
    public synchronized void reloadHunts(boolean clearHunts) {
        ArrayList<ScavengerHuntData> huntsData = DatabaseManager.get().getScavengerHunts();
        for (ScavengerHuntData huntData: huntsData) {
            ScavengerHunt hunt = new ScavengerHunt(huntData);
            ScavengerHunt existingHunt = hunts.get(hunt.getHuntId());
            if (existingHunt == null) {
                hunts.put(hunt.getHuntId(), hunt);
            }
            else {
                Log.w(TAG, "There already exists a hunt with ID " + hunt.getHuntId() +
                        ":\nNew hunt: " + hunt.generateHuntString() +
                        "\nExisting hunt: " + existingHunt.generateHuntString());
            }
        }

        loadCurrentHunt();
    }

    /**
     * Centres the target node in the parent HorizontalScrollView; the cast needs nodesContainer's
     * parent to be that type, and the child index must match the node index.
     */
    public void scrollToCurrentNode() {
        if (currentHunt != null) {
            int nodeIndex = currentHunt.getNodeIndex(currentHunt.getTargetNodeId());
            if (nodeIndex > -1) {
                HorizontalScrollView hsv = (HorizontalScrollView) nodesContainer.getParent();
                if (nodeIndex == 0) {
                    hsv.scrollTo(0, 0);
                }
                else {
                    int center = hsv.getScrollX() + (int) (hsv.getWidth() * 0.5f);
                    View targetView = nodesContainer.getChildAt(nodeIndex);
                    int viewLeft = targetView.getLeft();
                    int viewWidth = targetView.getWidth();
                    if (center <= viewLeft + viewWidth) {
                        // Moves the target's centre to the view's centre: scrollX 0 and width 1000
                        // give centre 500, and a target at left 900 with width 400 scrolls by 200
                        // + 900 - 500 = 600.
                        int scrollBy = (int) (viewWidth * 0.5f) + viewLeft - center;
                        hsv.smoothScrollBy(scrollBy, 0);
                    }
                }
            }
        }
    }

    /**
     * Returns false after resuming an unfinished hunt (in memory or loaded from file) and true
     * after choosing a new one; throws once every hunt is complete. The || short-circuit means
     * isHuntComplete is only reached after currentHunt is set.
     */
    public boolean resumeHunt() throws Exception {
        if ((currentHunt != null || loadCurrentHunt()) && !currentHunt.isHuntComplete()) {
            Log.i(TAG, "Resuming hunt...");
            currentHunt.printHunt();
            populateNodesContainer();
            populateProgressBar();
            refreshNodesContainer();
            refreshProgressBar();
            return false;
        }
        else {
            List<Integer> shuffledHunts = new ArrayList<>();
            for (int i = 0; i < hunts.size(); i++) {
                shuffledHunts.add(hunts.keyAt(i));
            }
            // Shuffling the IDs makes the pick random: the first incomplete hunt in shuffled order
            // becomes the new one.
            Collections.shuffle(shuffledHunts);
            ScavengerHunt newHunt = null;
            for (int huntId: shuffledHunts) {
                ScavengerHunt hunt = hunts.get(huntId);
                if (!hunt.isHuntComplete()) {
                    // latestLocation stays null until onLocationChanged has been called at least
                    // once.
                    hunt.setOrderByLocation(latestLocation);
                    newHunt = hunt;
                    break;
                }
            }
            if (newHunt == null) {
                currentHunt = null;
                clearNodes();
                throw new Exception("No hunts left");
            }
            else {
                currentHunt = newHunt;
                // Lets refresh report the end of this new hunt exactly once.
                handledHuntEnd = false;
                saveCurrentHunt();
            }
            populateNodesContainer();
            populateProgressBar();

            return true;
        }
    }

    private void clearNodes() {
        nodesContainer.removeAllViews();
        progressBar.removeAllViews();
    }

    /**
     * Child index i holds nodes[i], and each view is linked to its neighbours in both directions.
     */
    private void populateNodesContainer() {
        nodesContainer.removeAllViews();
        if (currentHunt != null) {
            HuntNode[] nodes = currentHunt.getNodes();
            for (int i = 0; i < nodes.length; i++) {
                ScavengerHuntNodeView nodeView = new ScavengerHuntNodeView(context, nodes[i]);
                nodesContainer.addView(nodeView);
                if (i > 0) {
                    nodeView.setPrevNode((ScavengerHuntNodeView) nodesContainer.getChildAt(i - 1));
                    ((ScavengerHuntNodeView) nodesContainer.getChildAt(i - 1)).setNextNode(nodeView);
                }
            }
        }
    }

    /**
     * Entries keep only node IDs; refreshProgressBar looks each node up by its ID.
     */
    private void populateProgressBar() {
        progressBar.removeAllViews();
        if (currentHunt != null) {
            HuntNode[] nodes = currentHunt.getNodes();
            for (int i = 0; i < nodes.length; i++) {
                ScavengerHuntProgressBarNode node = new ScavengerHuntProgressBarNode(context, nodes[i].getNodeId());
                progressBar.addView(node);
            }
        }
    }

    /**
     * Set when completion has been reported, and cleared only when resumeHunt starts a new hunt.
     */
    private boolean handledHuntEnd;

    public void refresh() {
        if (currentHunt != null) {
            refreshNodesContainer();
            refreshProgressBar();

            if (currentHunt.isHuntComplete() && listener != null) {
                if (!handledHuntEnd) {
                    handledHuntEnd = true;
                    listener.onScavengerHuntCompleted(currentHunt);
                }
            }
        }
    }

    /**
     * The resizing is posted so it runs after the pending layout, once the scroll view width and
     * the disabled view sizes have been measured.
     */
    private void refreshNodesContainer() {
        for (int i = 0; i < nodesContainer.getChildCount(); i++) {
            ScavengerHuntNodeView nodeView = (ScavengerHuntNodeView) nodesContainer.getChildAt(i);
            nodeView.refreshNodeView();
        }

        // Resize the node views once the container has been laid out
        nodesContainer.post(new Runnable() {
            @Override
            public void run() {
                HorizontalScrollView hsv = (HorizontalScrollView) nodesContainer.getParent();
                // The current node takes 75% of the visible width; for example, a 1080 px scroll
                // view gives 810.
                int targetWidth = (int) (hsv.getWidth() * 0.75f);
                boolean noDisabledHeightYet = false;
                for (int i = 0; i < nodesContainer.getChildCount(); i++) {
                    ScavengerHuntNodeView nodeView = (ScavengerHuntNodeView) nodesContainer.getChildAt(i);
                    // The disabled size is cached in static fields from the first disabled node
                    // seen, and discovered nodes are then given that same size.
                    if (ScavengerHuntNodeView.disabledWidth <= 0 && nodeView.getCurrentState() == ScavengerHuntNodeView.NodeViewState.DISABLED)
                        ScavengerHuntNodeView.disabledWidth = nodeView.getDisabledWidth();
                    if (ScavengerHuntNodeView.disabledHeight <= 0 && nodeView.getCurrentState() == ScavengerHuntNodeView.NodeViewState.DISABLED)
                        ScavengerHuntNodeView.disabledHeight = nodeView.getDisabledHeight();
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) nodeView.getLayoutParams();
                    if (nodeView.getCurrentState() == ScavengerHuntNodeView.NodeViewState.CURRENT) {
                        layoutParams.width = targetWidth;
                        if (ScavengerHuntNodeView.disabledHeight > 0)
                            layoutParams.height = ScavengerHuntNodeView.disabledHeight;
                        else if (i == 0)
                            noDisabledHeightYet = true;
                    }
                    else if (nodeView.getCurrentState() == ScavengerHuntNodeView.NodeViewState.DISCOVERED) {
                        if (ScavengerHuntNodeView.disabledWidth > 0)
                            layoutParams.width = ScavengerHuntNodeView.disabledWidth;
                        if (ScavengerHuntNodeView.disabledHeight > 0)
                            layoutParams.height = ScavengerHuntNodeView.disabledHeight;
                    }
                    nodeView.setLayoutParams(layoutParams);
                }
                if (noDisabledHeightYet && ScavengerHuntNodeView.disabledHeight > 0) {
                    ScavengerHuntNodeView firstNodeView = (ScavengerHuntNodeView) nodesContainer.getChildAt(0);
                    if (firstNodeView.getCurrentState() == ScavengerHuntNodeView.NodeViewState.CURRENT) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) firstNodeView.getLayoutParams();
                        layoutParams.height = ScavengerHuntNodeView.disabledHeight;
                        firstNodeView.setLayoutParams(layoutParams);
                    }
                }
            }
        });
    }

    private void refreshProgressBar() {
        for (int i = 0; i < progressBar.getChildCount(); i++)  {
            ScavengerHuntProgressBarNode nodeView = (ScavengerHuntProgressBarNode) progressBar.getChildAt(i);
            nodeView.refreshNodeView();
            HuntNode node = currentHunt.getNode(nodeView.getNodeId());
            // Checked in priority order: a discovered node wins, then a revealed one (shown as
            // skipped), then the target node; any other node is blank.
            if (node.isDiscovered())
                nodeView.setStage(ScavengerHuntProgressBarNode.ProgressStage.DISCOVERED);
            else if (node.isRevealed())
                nodeView.setStage(ScavengerHuntProgressBarNode.ProgressStage.SKIPPED);
            else if (currentHunt.getTargetNodeId() == node.getNodeId())
                nodeView.setStage(ScavengerHuntProgressBarNode.ProgressStage.CURRENT);
            else
                nodeView.setStage(ScavengerHuntProgressBarNode.ProgressStage.BLANK);
        }
    }

    /**
     * Saves progress so that a later resumeHunt can restore it from the file.
     */
    public void pauseHunt() {
        saveCurrentHunt();
    }

    /**
     * Any failure, such as a missing file or an unreadable object, is logged and gives false; if
     * readObject throws, currentHunt keeps its earlier value.
     */
    private synchronized boolean loadCurrentHunt() {
        boolean loaded;
        try (FileInputStream fis = context.openFileInput(CURRENT_HUNT_FILENAME)) {
            ObjectInputStream ois = new ObjectInputStream(fis);
            currentHunt = (ScavengerHunt) ois.readObject();
            if (hunts.get(currentHunt.getHuntId()) != null) {
                hunts.remove(currentHunt.getHuntId());
                hunts.put(currentHunt.getHuntId(), currentHunt);
            }

            Log.i(TAG, "Loaded current hunt");
            loaded = true;
        }
        catch (Exception e) {
            String errMsg = e.getMessage();
            if (errMsg == null)
                errMsg = "Couldn't load a current hunt";
            Log.e(TAG, errMsg);
            loaded = false;
        }
        return loaded;
    }

    private boolean saveCurrentHunt() {
        boolean saved = false;
        try {
            // MODE_PRIVATE replaces any earlier contents of the file, so only the latest hunt is
            // kept.
            FileOutputStream fos = context.openFileOutput(CURRENT_HUNT_FILENAME, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(currentHunt);
            fos.close();

            Log.i(TAG, "Saved current hunt");
            saved = true;
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return saved;
    }

    private LatLng latestLocation;
    /**
     * Stores the fix for ordering the next new hunt, then checks only the current target node. A
     * fix 42 m away discovers it and advances the target, while one 50.1 m away does not.
     */
    public void onLocationChanged(LatLng latLng) {
        latestLocation = latLng;
        if (currentHunt == null || currentHunt.isHuntComplete())
            return;

        HuntNode targetNode = currentHunt.getNode(currentHunt.getTargetNodeId());
        LatLng targetLatLng = new LatLng(targetNode.getLatitude(), targetNode.getLongitude());

        if (SphericalUtil.computeDistanceBetween(targetLatLng, latLng) <= MAXIMUM_DISCOVERY_RANGE) {
            targetNode.discover();
            currentHunt.nextTarget();
            listener.onNodeDiscovered(targetNode);
        }
    }

    public ScavengerHunt getCurrentHunt() {
        return currentHunt;
    }

    /**
     * Passes the node's coordinates to the listener; does nothing when no listener is set.
     */
    public void requestHintForNode(int nodeId) {
        if (listener != null) {
            HuntNode node = currentHunt.getNode(nodeId);
            LatLng latLng = new LatLng(node.getLatitude(), node.getLongitude());
            listener.showNodeHint(latLng);
        }
    }

    /**
     * Draws the current hunt's nodes on the given map; when a hunt exists, an empty string is
     * logged.
     */
    public void debug_drawHuntNodeLocations(GoogleMap map) {
        Log.v(TAG, currentHunt == null ? "Current hunt is null" : "");
        if (currentHunt != null)
            currentHunt.debug_drawNodes(map);
    }
}
