package com.rensabex.roadnumbers.sound;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.util.Map;
import java.util.Set;

/**
 * Singleton class that loads all sounds and manages them so they are all stored in one SoundPool.
 */
public class SoundManager {

    private static SoundManager soundManagerInstance;
    private SoundPool soundPool;
    private float volume;
    private static final int MAX_STREAMS = 5;
    private static final int streamType = AudioManager.STREAM_MUSIC;
    private boolean loaded;

    public static SoundManager getInstance() {
        if (soundManagerInstance == null) {
            soundManagerInstance = new SoundManager();
        }
        return soundManagerInstance;
    }

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private SoundManager() {
        if (soundManagerInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }

    }

    /**
     * Create SoundPool instance (using different type of instanciation for different Android version).
     * Set volume. Start loading all the sounds to the SoundPool
     *
     * @param context
     */
    public void createSoundPool(final Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Volume is current index divided by max index, e.g. 6 of 15 gives 0.4. It is computed
        // only here, so later volume changes are not picked up.
        float currentVolumeIndex = audioManager.getStreamVolume(streamType);
        float maxVolumeIndex = audioManager.getStreamMaxVolume(streamType);
        volume = currentVolumeIndex / maxVolumeIndex;

        // SoundPool.Builder exists from API 21. Older versions use the constructor that takes a
        // stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttrib = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            SoundPool.Builder sPool = new SoundPool.Builder();
            sPool.setAudioAttributes(audioAttrib).setMaxStreams(MAX_STREAMS);
            soundPool = sPool.build();
        } else {
            soundPool = new SoundPool(MAX_STREAMS, streamType, 0);
        }
        // loaded becomes true on the first completed load, whatever its status and however many
        // samples are still pending.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                loaded = true;
            }
        });

        loadAllSounds(context);
    }

    /**
     * Go through all of sounds specified in the sound list and load them one by one, putting their returned value
     * into the sound object.
     *
     * @param context
     */
    private void loadAllSounds(Context context) {
        Set<Map.Entry<String, Sound>> set = SoundList.getInstance().getList().entrySet();
        for (Map.Entry<String, Sound> entry : set) {
            Sound sound = entry.getValue();
            // The returned sample ID is stored on the shared SoundList entry, which playSound
            // reads back.
            sound.setLoadedSound(soundPool.load(context, sound.getSoundResource(), 1));
        }
    }

    /**
     * Play sound with certain name. Sound has to be loaded by the sound manager to be able to be played.
     *
     * @param soundName String name of the sound to be played.
     */
    public void playSound(String soundName) {
        // Requests made before any load completes are dropped without a sound.
        if (loaded) {
            // soundName must be a SoundList key. An unknown name gives null, which fails on the
            // next line.
            Sound sound = SoundList.getInstance().getList().get(soundName);

            int loadedSound = sound.getLoadedSound();
            // Equal left and right volume, priority 1, no loop (0), normal playback rate.
            soundPool.play(loadedSound, volume, volume, 1, 0, 1f);
        }
    }

}
