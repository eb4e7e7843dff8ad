package org.ralrivo.app.model;

/**
 * This data class is used to store info about a visit web page.
 */
public class VisitData extends WebPageData
{

}
