/*
 * Plays the move, finished and wrong sounds through Android MediaPlayer, one player per sound.
 * Each call first checks the user's sound preference. The players are built when the object is
 * constructed, so TrainerApplication's context must already be set when this class is
 * instantiated.
 */
package com.welrirel.perfectchesstrainer.android;

import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import com.welrirel.perfectchessdatabase.android.R;
import com.welrirel.perfectchessdbapplib.SoundInterface;

public class AndroidSoundPlayer implements SoundInterface{

    /**
     * Field initializers run at construction and read TrainerApplication.getAppContext(), which
     * returns null until TrainerApplication.onCreate has assigned it.
     */
    private MediaPlayer movePlayer = MediaPlayer.create(TrainerApplication.getAppContext(), com.welrirel.perfectchessdatabase.android.R.raw.move);
    private MediaPlayer finishPlayer = MediaPlayer.create(TrainerApplication.getAppContext(), com.welrirel.perfectchessdatabase.android.R.raw.finished);
    private MediaPlayer wrongPlayer = MediaPlayer.create(TrainerApplication.getAppContext(), R.raw.wrong);


    public void playWave(SoundInterface.SoundType soundType)
    {
        // The preference is read again on every call, so toggling it takes effect at once. An
        // unset "pref_sound" counts as on.
        boolean sound = PreferenceManager.getDefaultSharedPreferences(TrainerApplication.getAppContext()).getBoolean("pref_sound", true);
        if (sound) {
            // MediaPlayer.create returns null when it fails, so start on a missing player throws.
            // The catch below only logs that, and the sound is skipped.
            try {
                if (soundType == SoundType.MOVE) {
                    movePlayer.start();
                }
                else  if (soundType == SoundType.FINISHED) {
                    finishPlayer.start();
                }
                else  if (soundType == SoundType.WRONG) {
                    wrongPlayer.start();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
