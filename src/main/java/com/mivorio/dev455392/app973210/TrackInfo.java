/*
 * Plain mutable holder that a track-info lookup fills with tag strings.
 */
package com.mivorio.dev455392.app973210;

/**
 * The tags read from a track's file; each may be null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
