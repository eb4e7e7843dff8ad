/*
 * Tracks one scavenger hunt as an ordered array of HuntNode objects plus a cursor to the current
 * target. When built from ScavengerHuntData, nodes are added through addNode; any id without
 * animal data is dropped and the array is trimmed. setOrderByLocation can then rotate the order,
 * nextTarget advances the cursor, and the hunt counts as complete once the cursor equals the node
 * count. The score counts discovered nodes independently of the cursor.
 */
package org.ralrivo.app.scavengerhunt;

import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.io.Serializable;
import java.util.Arrays;

import org.ralrivo.app.model.ScavengerHuntData;

public class ScavengerHunt implements Serializable {

    private static final long serialVersionUID = 0L;

    private HuntNode[] nodes;
    private int nextNodeIndex;
    private int huntId;
    private int targetNodeIndex;

    /**
     * Allocates size empty slots. Fill every one through addNode before using the other methods,
     * because they read each slot without a null check.
     */
    ScavengerHunt(int huntId, int size) {
        nodes = new HuntNode[size];
        nextNodeIndex = 0;
        this.huntId = huntId;
        targetNodeIndex = 0;
    }

    ScavengerHunt(ScavengerHuntData data) {
        nextNodeIndex = 0;
        targetNodeIndex = 0;
        huntId = data.getHuntId();
        nodes = new HuntNode[data.getNodeCount()];

        // HuntNode throws NullPointerException when the database has no animal for an id. That id
        // is skipped and nextNodeIndex does not advance.
        for (int node : data.getNodeArray()) {
            try {
                addNode(node);
            } catch (NullPointerException e) {
                // Skip nodes without animal data
            }
        }

        // Example: 5 ids with one missing leave nextNodeIndex at 4, so the first 4 slots are
        // copied into a 4-element array and no null slot remains.
        if (nextNodeIndex != nodes.length) {
            // Shrink the node array to the nodes actually added
            HuntNode[] newNodes = new HuntNode[nextNodeIndex];
            System.arraycopy(nodes, 0, newNodes, 0, nextNodeIndex);
            nodes = newNodes;
        }
    }

    public int getHuntId() {
        return huntId;
    }

    void addNode(int nodeId) throws NullPointerException {
        // When the array is full, the id is logged and dropped; the array is never grown.
        if (nextNodeIndex >= nodes.length) {
            Log.w(ScavengerHuntManager.TAG, "ScavengerHunt node list is full! Next node index = " + nextNodeIndex);
            return;
        }

        nodes[nextNodeIndex] = new HuntNode(nodeId);
        nextNodeIndex++;
    }

    public HuntNode[] getNodes() {
        return nodes;
    }

    HuntNode getNode(int nodeToFind) {
        HuntNode node = null;
        // Linear search by id. Returns null when no node has that id.
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i].getNodeId() == nodeToFind) {
                node = nodes[i];
                break;
            }
        }
        return node;
    }

    /**
     * Builds one line per node, for example "12:Otter (DISCOVERED),\n7:Bat". Discovered takes
     * precedence over revealed, and no separator follows the last node.
     */
    String generateHuntString() {
        String huntString = "";
        for (int i = 0; i < nodes.length; i++) {
            huntString += nodes[i].getNodeId() + ":" + nodes[i].getName();
            if (nodes[i].isDiscovered()) {
                huntString += " (DISCOVERED)";
            } else if (nodes[i].isRevealed()) {
                huntString += " (REVEALED)";
            }
            if (i < nodes.length - 1) {
                huntString += ",\n";
            }
        }
        return huntString;
    }

    void printHunt() {
    }

    int getTargetNodeId() {
        // -1 means no target remains, which is exactly when isHuntComplete is true.
        return (targetNodeIndex == nodes.length) ? -1 : nodes[targetNodeIndex].getNodeId();
    }

    int nextTarget() {
        // The index is incremented first and then clamped, so further calls at the end keep it at
        // nodes.length and keep returning -1. With 3 nodes, index 2 becomes 3 and the call returns
        // -1.
        targetNodeIndex = Math.min(nodes.length, ++targetNodeIndex);
        return (targetNodeIndex == nodes.length) ? -1 : nodes[targetNodeIndex].getNodeId();
    }

    boolean isHuntComplete() {
        return targetNodeIndex == nodes.length;
    }

    void debug_drawNodes(GoogleMap map) {
        // Radius is in meters, the range within which a node is discovered.
        CircleOptions circle = new CircleOptions()
                .radius(ScavengerHuntManager.MAXIMUM_DISCOVERY_RANGE)
                .fillColor(0x4000AAFF)
                .strokeColor(0x8000AAFF)
                .strokeWidth(5)
                .zIndex(1.0f);
        // The same options object is reused, with only the center changed before each addCircle,
        // giving one circle per node.
        for (int i = 0; i < nodes.length; i++) {
            circle.center(new LatLng(nodes[i].getLatitude() , nodes[i].getLongitude()));
            map.addCircle(circle);
        }
    }

    /**
     * Counts discovered nodes regardless of their order or the target cursor.
     */
    public int getScore() {
        int score = 0;
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i].isDiscovered()) {
                score++;
            }
        }
        return score;
    }

    public int getNodeCount() {
        return nodes.length;
    }

    /**
     * Returns the position in the current order, which reflects any rotation; -1 when the id is
     * absent.
     */
    public int getNodeIndex(int nodeId) {
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i].getNodeId() == nodeId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Changes the order in which the animals in this hunt are shown based on the nearest
     * animal to the user.
     *
     */
    void setOrderByLocation(LatLng userLocation) {
        // A null location or fewer than two nodes leaves the order unchanged.
        if (userLocation == null || nodes.length < 2) {
            return;
        }

        // Find the nearest animal to start on that is outside of a certain distance
        int startIndex = -1;
        double minDistance = Double.MAX_VALUE;
        for (int i = 0; i < nodes.length; i++) {
            LatLng animalLocation = new LatLng(nodes[i].getLatitude(), nodes[i].getLongitude());
            double distance = SphericalUtil.computeDistanceBetween(animalLocation, userLocation);
            // Distances are in meters; nodes within discovery range of the user are never chosen as
            // the start.
            if (distance < ScavengerHuntManager.MAXIMUM_DISCOVERY_RANGE) {
                // Don't start at a location that's near the user
                continue;
            }
            // The comparison is strict, so on equal distances the earlier index is kept.
            if (distance < minDistance) {
                startIndex = i;
                minDistance = distance;
            }
        }
        // A startIndex of 0 means the first node is already the nearest eligible one. A startIndex
        // of -1 means every node lies within discovery range.
        if (startIndex <= 0) {
            // Already in order, or no animal is far enough away to start on
            return;
        }

        // A copy is needed because the loop below overwrites nodes while reading from it.
        HuntNode[] temp = Arrays.copyOf(nodes, nodes.length);
        for (int i = 0; i < nodes.length; i++) {
            // This rotation keeps the relative order. With 4 nodes and startIndex 2, the new order
            // is old 2, 3, 0, 1.
            nodes[i] = temp[(startIndex + i) % nodes.length];
        }
    }

    public boolean isNewHunt() {
        if (nodes.length < 1) {
            return false;
        }
        // True when node 0 is untouched or the last node has been reached. Example: node 0
        // revealed and the last node untouched gives false.
        if ((!nodes[0].isDiscovered() && !nodes[0].isRevealed()) ||
            (nodes[nodes.length - 1].isDiscovered() ||
             nodes[nodes.length - 1].isRevealed())) {
            return true;
        }
        return false;
    }
}
