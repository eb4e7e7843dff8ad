package org.ralrivo.app.model;

/**
 * This data class is used to store info about a member web page.
 */
public class MemberData extends WebPageData
{

}
