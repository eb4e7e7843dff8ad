package org.ralrivo.app.model;

/**
 * This data class is used to store info about an exhibit.
 */
public class ExhibitData extends WebPageData
{

}
