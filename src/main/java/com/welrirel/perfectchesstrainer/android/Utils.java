/*
 * Two static helpers that use the application context from TrainerApplication: one shows a short
 * toast, and the other points TrainerApplication.engine at an engine binary in the app's native
 * library directory.
 */
package com.welrirel.perfectchesstrainer.android;

import android.widget.Toast;

import com.welrirel.perfectchessdb.engine.UCIEngine;

import java.io.File;

public class Utils {

    public static void toast(String text) {
        Toast.makeText(TrainerApplication.getAppContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Use the engine binary that the app ships in its native library folder.
     */
    public static void setDefaultEngine() {
        File engineFile = new File(TrainerApplication.getAppContext().getApplicationInfo().nativeLibraryDir, "libstockfish.so");
        TrainerApplication.engine = new UCIEngine(engineFile.getAbsolutePath());
    }
}
