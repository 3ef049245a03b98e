/*
 * Lists the states a screen's playlist passes through while it is loaded, expanded or saved, with
 * an outcome for each.
 */
package com.evlalor.thebestofalanwalker;

/** State of a screen's playlist as its PlaylistManager last reported it; stored by name. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
