/*
 * Says how tracks are played; STREAM is the only choice.
 */
package com.evlalor.thebestofalanwalker;

/** How tracks are played: streamed by AudioService. */
public enum PlayerType {
    STREAM
}
