package org.ralrivo.app.model;

/**
 * This data class is used to store info about a news item.
 */
public class NewsData extends WebPageData
{

}
