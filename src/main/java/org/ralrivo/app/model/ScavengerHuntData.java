/*
 * Holds a hunt id and its node ids. The constructor copies the given list into an int array, and
 * getNodeArray returns that array itself rather than a copy.
 */
package org.ralrivo.app.model;

import java.util.ArrayList;

public class ScavengerHuntData {
    private int huntId;
    private int[] nodes;

    public ScavengerHuntData(int huntId, ArrayList<Integer> nodes) {
        this.huntId = huntId;
        this.nodes = new int[nodes.size()];
        for (int i = 0; i < this.nodes.length; i++) {
            this.nodes[i] = nodes.get(i);
        }
    }

    public int getHuntId() {
        return huntId;
    }

    public int getNodeCount() {
        return nodes.length;
    }

    public int[] getNodeArray() {return nodes;}
}
