package org.ralrivo.app.model;

import java.util.ArrayList;

/**
 * This data class is used to store info about an animal category (e.g., rodent, bat, etc.).
 */
public class AnimalCategoryData
{
    public String name;

    public ArrayList<AnimalData> animals;

    /**
     * Returns the name of the drawable used for this category's button.
     */
    public String getButtonDrawableName()
    {
        // Lowercases the name, so "Rodent" becomes "drawable/rodent_button"; name must be
        // non-null.
        return "drawable/" + name.toLowerCase() + "_button";
    }
}
