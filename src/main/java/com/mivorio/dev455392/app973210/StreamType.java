/*
 * Lists the ways tracks can be taken, and STREAM is the only one.
 */
package com.mivorio.dev455392.app973210;

/**
 * How the audio screens take their tracks.
 */
public enum StreamType {
    STREAM
}
