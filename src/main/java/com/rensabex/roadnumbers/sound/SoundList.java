/*
 * Maps fixed string keys (three direction words, the digits "0" to "9" and SYNC) to Sound objects,
 * each wrapping one raw resource, and fills the map when the list is constructed. getInstance
 * lazily creates one shared list. SoundManager loads every entry into its SoundPool and later
 * looks sounds up by these keys, so a key not put here gives null on lookup.
 */
package com.rensabex.roadnumbers.sound;

import com.rensabex.roadnumbers.R;

import java.util.HashMap;
import java.util.Map;

public class SoundList {

    public static final String LEFT = "LEFT";
    public static final String RIGHT = "RIGHT";
    public static final String STRAIGHT = "STRAIGHT";
    /**
     * Digit keys are the one-character strings themselves, so each digit of a number, taken as a
     * string, matches a key directly.
     */
    public static final String ZERO = "0";
    public static final String ONE = "1";
    public static final String TWO = "2";
    public static final String THREE = "3";
    public static final String FOUR = "4";
    public static final String FIVE = "5";
    public static final String SIX = "6";
    public static final String SEVEN = "7";
    public static final String EIGHT = "8";
    public static final String NINE = "9";
    public static final String SYNC = "SYNC";

    private Map<String, Sound> soundsMap = new HashMap<>();

    private static SoundList soundList;

    /**
     * Constructing directly builds a separate map; SoundManager writes loaded ids only into the
     * Sound objects of the getInstance list.
     */
    public SoundList() {
        loadList();
    }

    public static SoundList getInstance() {
        if (soundList == null) {
            soundList = new SoundList();
        }
        return soundList;
    }

    /**
     * Calling this again replaces every entry with a fresh Sound, dropping loaded ids stored on
     * the old objects.
     */
    public void loadList() {
        soundsMap.put(STRAIGHT, new Sound(R.raw.straight));
        soundsMap.put(LEFT, new Sound(R.raw.left));
        soundsMap.put(RIGHT, new Sound(R.raw.right));

        soundsMap.put(ZERO, new Sound(R.raw.zero));
        soundsMap.put(ONE, new Sound(R.raw.one));
        soundsMap.put(TWO, new Sound(R.raw.two));
        soundsMap.put(THREE, new Sound(R.raw.three));
        soundsMap.put(FOUR, new Sound(R.raw.four));
        soundsMap.put(FIVE, new Sound(R.raw.five));
        soundsMap.put(SIX, new Sound(R.raw.six));
        soundsMap.put(SEVEN, new Sound(R.raw.seven));
        soundsMap.put(EIGHT, new Sound(R.raw.eight));
        soundsMap.put(NINE, new Sound(R.raw.nine));

        soundsMap.put(SYNC, new Sound(R.raw.sync));
    }

    /**
     * Returns the live map, not a copy, so callers share and can change its Sound values.
     */
    public Map<String, Sound> getList() {
        return soundsMap;
    }

}
