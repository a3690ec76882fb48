/*
 * Names the three sound events and a single method that plays one.
 */
package com.welrirel.perfectchessdbapplib;

public interface SoundInterface {
    enum SoundType
    {
        MOVE,
        FINISHED,
        WRONG
    }
    public void playWave(SoundType soundType);
}
