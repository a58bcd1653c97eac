/*
 * Plays streamed 16 kHz mono 16-bit PCM through an AudioTrack from one background thread. Callers
 * add chunks with offerPlayData; the thread, started by the first play(), drains the queue only
 * while the state is PLAYING and otherwise sleeps in 10 ms steps. setFinishedSend(true) marks the
 * end of input, and once the queue is then empty the thread fires onOver. State and the finished
 * flag are volatile because callers write them and the thread reads them. destroy() moves to
 * RELEASED, which ends the loop, and releases the track.
 */
package com.eldevel.reactnative.nlstts;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingQueue;

public class AudioPlayer {
    /**
     * PLAYING is the only state in which the thread drains the queue; RELEASED ends the thread
     * loop for good.
     */
    public enum PlayState {
        IDLE,
        PLAYING,
        PAUSED,
        RELEASED
    }

    private volatile PlayState playState = PlayState.IDLE;
    static final int SAMPLE_RATE = 16000;
    /**
     * play() clears this, and the thread clears it after firing onOver, so each end-of-data mark
     * gives one onOver.
     */
    private volatile boolean isFinishedSend = false;
    /**
     * Unbounded, so offering a chunk never blocks the producer; chunks play in the order offered.
     */
    private final LinkedBlockingQueue<byte[]> byteQueue = new LinkedBlockingQueue<>();
    private final AudioPlayerCallback callback;
    /**
     * The smallest buffer the platform accepts for this format, used as the track's buffer size.
     */
    private final int minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
    /**
     * Set to null by destroy(), so every other use checks for null first.
     */
    private volatile AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
            AudioTrack.MODE_STREAM);
    private final Thread playThread;

    /**
     * The track is started here, but nothing is written to it until play() starts the thread and
     * sets PLAYING.
     */
    public AudioPlayer(AudioPlayerCallback callback) {
        this.callback = callback;
        audioTrack.play(); // start audio
        playThread = new Thread(() -> {
            while (playState != PlayState.RELEASED) {
                if (playState == PlayState.PLAYING) {
                    // When the queue is empty and sending has finished, onOver fires once and the
                    // flag is cleared. Otherwise the thread polls every 10 ms. The queue is checked
                    // again after the flag, since the last chunk may have come just before it.
                    if (byteQueue.size() == 0) {
                        if (isFinishedSend && byteQueue.size() == 0) {
                            callback.onOver();
                            isFinishedSend = false;
                        } else {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            byte[] data = byteQueue.take();
                            // write() in MODE_STREAM blocks until the data is accepted, so the
                            // pace of playback throttles this loop. destroy() may null the track
                            // meanwhile; a released track refuses the write.
                            AudioTrack track = audioTrack;
                            if (track != null) track.write(data, 0, data.length);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Paused or idle, the thread waits 10 ms per turn instead of blocking, so a
                    // change of state is seen within about that time.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * RELEASED is set first so the thread stops taking chunks before the track goes away. Chunks
     * still queued are left unplayed. A second call finds the track null and only sets the state.
     */
    public void destroy() {
        playState = PlayState.RELEASED;
        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
        }
        audioTrack = null;
    }

    public void offerPlayData(byte[] data) {
        byteQueue.offer(data);
    }

    /**
     * Clearing the finished flag keeps an end-of-data mark left from earlier from firing onOver as
     * soon as the queue is empty.
     */
    public void play() {
        playState = PlayState.PLAYING;
        isFinishedSend = false;
        if (!playThread.isAlive()) {
            playThread.start();
        }
        if (audioTrack != null) {
            audioTrack.play();
        }
        callback.onPlay();
    }

    public void pause() {
        playState = PlayState.PAUSED;
        if (audioTrack != null) {
            audioTrack.pause();
        }
        callback.onPause();
    }

    /**
     * Unlike play(), this keeps the finished flag and does not start the thread, so an end mark
     * set while paused still leads to onOver.
     */
    public void resume() {
        playState = PlayState.PLAYING;
        if (audioTrack != null) {
            audioTrack.play();
        }
        callback.onPlay();
    }

    public PlayState getPlayState() {
        return playState;
    }

    /**
     * True means no more chunks will be offered; the thread then fires onOver when it finds the
     * queue empty.
     */
    public void setFinishedSend(boolean finishedSend) {
        isFinishedSend = finishedSend;
    }
}
