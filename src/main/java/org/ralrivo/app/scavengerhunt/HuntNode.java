package org.ralrivo.app.scavengerhunt;

import java.io.Serializable;

import org.ralrivo.app.model.AnimalData;
import org.ralrivo.app.model.DatabaseManager;

/**
 * The minimal info needed for a node in the hunt, taken from the
 * node's animal data.
 */
public class HuntNode implements Serializable
{
    private int nodeId;
    private String name;
    private String clue;
    private String thumbnailFilename;

    private float latitude;
    private float longitude;

    private boolean revealed;
    private boolean discovered;

    /**
     * Constructor
     *
     * @param nodeId    The node
     */
    HuntNode(int nodeId) throws NullPointerException
    {
        this.nodeId = nodeId;

        // Look up the animal data for this node
        AnimalData data = DatabaseManager.get().getAnimalData(nodeId);

        // Nodes without animal data are rejected with NullPointerException; ScavengerHunt catches
        // it to skip such nodes.
        if (data == null)
        {
            throw new NullPointerException();
        }

        this.name = data.title;
        this.latitude = data.latitude;
        this.longitude = data.longitude;
        this.clue = data.clue;
        // Resolves the thumbnail, or the placeholder, to its cached bitmap file under the
        // database/ prefix.
        this.thumbnailFilename = "database/" + (DatabaseManager.get().getBitmapCacheFileName(data.getThumbnailImageName()));

        // Every node starts hidden and undiscovered; reveal and discover only set these flags and
        // nothing here clears them.
        this.revealed = false;
        this.discovered = false;
    }

    /**
     * Accessors
     *
     * @return  The id, name, position of the node
     */
    public int getNodeId()
    {
        return this.nodeId;
    }
    public String getName()
    {
        return this.name;
    }
    String getClue()
    {
        return this.clue;
    }
    public float getLatitude()
    {
        return this.latitude;
    }
    public float getLongitude()
    {
        return this.longitude;
    }
    String getThumbnailFilename()
    {
        return this.thumbnailFilename;
    }

    void reveal()
    {
        this.revealed = true;
    }
    public boolean isRevealed()
    {
        return this.revealed;
    }

    void discover()
    {
        this.discovered = true;
    }
    public boolean isDiscovered()
    {
        return this.discovered;
    }
}
