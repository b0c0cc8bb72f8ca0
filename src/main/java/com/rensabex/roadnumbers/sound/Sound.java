/*
 * Holds one sound's raw resource id, fixed at construction, plus a settable name and the id
 * returned when it is loaded; loadedSound stays 0 until setLoadedSound is called.
 */
package com.rensabex.roadnumbers.sound;

public class Sound {

    String soundName;
    int soundResource;
    int loadedSound;

    public Sound(int soundResource) {
        this.soundResource = soundResource;
    }

    public String getSoundName() {
        return soundName;
    }

    public void setSoundName(String soundName) {
        this.soundName = soundName;
    }

    public int getSoundResource() {
        return soundResource;
    }

    public int getLoadedSound() {
        return loadedSound;
    }

    public void setLoadedSound(int loadedSound) {
        this.loadedSound = loadedSound;
    }
}
