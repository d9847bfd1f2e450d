/*
 * The four text fields are package-private and filled or read directly, with no accessors or
 * checks.
 */
package com.melrilia.nattinatashaaps.apv;

/** Tags of a track, as the track info dialog shows them; null when absent. */
class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
}
