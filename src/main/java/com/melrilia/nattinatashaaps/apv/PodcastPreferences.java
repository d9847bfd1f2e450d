/*
 * The screens' settings lookup; the context is not read, and the answer is always STREAM.
 */
package com.melrilia.nattinatashaaps.apv;

import android.content.Context;

/**
 * The screens' player settings.
 */
public class PodcastPreferences {
    /** The player AudioService runs; STREAM is the only kind. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
