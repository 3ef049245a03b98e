/*
 * Plain mutable holder whose public fields the metadata tasks fill.
 */
package com.evlalor.thebestofalanwalker;

/** Tags of an asset or remote track file. */
public class TrackMetadata {
    public String title, album, artist, year;
}
