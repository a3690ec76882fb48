/*
 * Holds one process-wide sound backend and forwards playSound requests to it. getInstance creates
 * the shared instance lazily, and setSoundInterface must be called before playSound, or the call
 * throws a NullPointerException.
 */
package com.welrirel.perfectchessdbapplib;

public class SoundService {

    private SoundInterface soundInterface;
    /**
     * Lazily created without locking, so the first getInstance call should come from one thread,
     * such as application startup.
     */
    private static SoundService instance =  null;

    public static SoundService getInstance() {
        if (instance == null) {
            instance = new SoundService();
        }
        return instance;
    }


    public void setSoundInterface(SoundInterface soundInterface)
    {
        this.soundInterface = soundInterface;
    }
    public void playSound(SoundInterface.SoundType soundType)
    {
        soundInterface.playWave(soundType);
    }
}
