/*
 * Receives AudioPlayer's playback notices: start or resume, pause, and end of audio.
 */
package com.eldevel.reactnative.nlstts;

public interface AudioPlayerCallback {
    void onPlay();

    void onPause();

    void onOver();
}
