// Stand-in for ExoPlayer 2.x's DefaultTrackSelector: the stand-in player has one audio track, so nothing to select.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
