/*
 * Stand-in for the phone's sound device (Nokia's device sound API, which no registry serves).
 * It plays nothing: it holds the tone data and keeps the state that a real device reports,
 * so that the game's sound calls run. Only the members the game calls are here.
 */
package com.nokia.mid.sound;

public class Sound {
    // The states getState reports; the game tests for 0, playing.
    private static final int PLAYING = 0;
    private static final int STOPPED = 1;
    private static final int RELEASED = 3;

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
        state = STOPPED;
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    /** Starts the tone; loop is how many times it plays, 0 for endlessly. */
    public void play(int loop) {
        if (state == RELEASED) {
            throw new IllegalStateException();
        }
        if (loop < 0) {
            throw new IllegalArgumentException();
        }
        state = PLAYING;
    }

    public void stop() {
        if (state == PLAYING) {
            state = STOPPED;
        }
    }

    public void release() {
        data = null;
        state = RELEASED;
    }

    public int getState() {
        return state;
    }
}
