package org.ralrivo.app;

/**
 * App-wide settings.
 */
public class Config {
    public static final int NUMBER_OF_MAIN_MENU_CARDS = 4;
    public static final boolean DRAGGABLE_CARDS = false;

    /**
     * Seconds a downloaded delta is kept before the next update.
     */
    public static final int DELTA_CACHE_TIME = 60 * 60;
    /**
     * Seconds before a failed update is tried again.
     */
    public static final int DELTA_REATTEMPT_TIME = 5 * 60;
}
