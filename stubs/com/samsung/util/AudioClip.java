/*
 * Stand-in for the Samsung phone's sound API (a device): it keeps what it was
 * asked to play, and nothing is heard. Only the members GameData calls.
 */
package com.samsung.util;

public class AudioClip {
    public String path;
    public boolean playing;

    public AudioClip(int type, String path) {
        this.path = path;
    }

    public void play(int loop, int volume) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
