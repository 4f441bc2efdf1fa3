/*
 * Stand-in for the phone's sound device (Nokia's device sound API, which no registry serves).
 * It plays nothing: it holds the tone data and keeps the state that a real device reports,
 * so that the game's sound calls run. Only the members the game calls are here.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private byte[] data;
    private int type;
    private int gain = 255;
    private int state;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
        this.data = data;
        this.type = type;
        state = SOUND_STOPPED;
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    /** Starts the tone; loop is how many times it plays, 0 for endlessly. */
    public void play(int loop) {
        if (state == SOUND_UNINITIALIZED) {
            throw new IllegalStateException();
        }
        if (loop < 0) {
            throw new IllegalArgumentException();
        }
        state = SOUND_PLAYING;
    }

    public void stop() {
        if (state == SOUND_PLAYING) {
            state = SOUND_STOPPED;
        }
    }

    public void release() {
        data = null;
        state = SOUND_UNINITIALIZED;
    }

    public int getState() {
        return state;
    }
}
