/*
 * Android Application subclass that wires up the process at startup and holds app-wide state in
 * static fields. onCreate stores the application context, installs console logging, restores the
 * database list from a private save file, sets the default engine and installs the Android sound
 * backend. Static holders expose the context, the current Game and the storage folders.
 * createAppFolders fills the folder fields and must run before code that reads them, such as the
 * TWIC download task.
 */
package com.welrirel.perfectchesstrainer.android;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.welrirel.perfectchessdb.DatabaseManager;
import com.welrirel.perfectchessdb.Game;
import com.welrirel.perfectchessdb.NullProgressNotifier;
import com.welrirel.perfectchessdb.engine.UCIEngine;
import com.welrirel.perfectchessdb.logging.ConsoleLogger;
import com.welrirel.perfectchessdb.logging.Logger;
import com.welrirel.perfectchessdbapplib.SoundService;

import java.io.File;

public class TrainerApplication extends Application {
    /**
     * These folder fields stay null until createAppFolders runs.
     */
    public static File mainFolder = null;
    public static File internetFolder = null;

    public static File bookFolder = null;
    public static File pgnFolder = null;

    public static UCIEngine engine = null;
    private static Context context;


    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Logger.getInstance().setLogger(new ConsoleLogger());
        // Restores databases from "databases.sav" in the app's private files directory.
        // NullProgressNotifier discards progress, since there is no UI to report to yet.
        DatabaseManager.getInstance().loadAllDatabasesFromSaveFile(new NullProgressNotifier(), new File(getFilesDir(), "databases.sav"));
        Utils.setDefaultEngine();
        SoundService.getInstance().setSoundInterface(new AndroidSoundPlayer());
        DatabaseManager.getInstance().setFullVersion(false);

    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * Shared slot for the game currently being worked on, set and read by other parts of the app.
     */
    private static Game game = null;
    public static Game getGame() {
        return game;
    }

    public static void setGame(Game _game) {
        game = _game;
    }

    public static void createAppFolders() {
        // Uses external storage only when it is mounted read-write. Otherwise it falls back to the
        // private files directory, keeping the same internet, book and pgn subfolders.
        boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        if (isSDPresent) {
            mainFolder = new File(Environment.getExternalStorageDirectory(), "PCDB");
            mainFolder.mkdirs();
            Log.i("create app folders", mainFolder.getAbsolutePath());

            internetFolder = new File(mainFolder, "internet");
            internetFolder.mkdirs();

            bookFolder = new File(mainFolder, "book");
            bookFolder.mkdirs();

            pgnFolder = new File(mainFolder, "pgn");
            pgnFolder.mkdirs();
        } else {
            // Reads the static context, so this branch needs onCreate to have run first.
            mainFolder = context.getFilesDir();
            Log.i("create app folders", mainFolder.getAbsolutePath());

            mainFolder.mkdirs();

            internetFolder = new File(mainFolder, "internet");
            internetFolder.mkdirs();

            bookFolder = new File(mainFolder, "book");
            bookFolder.mkdirs();

            pgnFolder = new File(mainFolder, "pgn");
            pgnFolder.mkdirs();

        }
    }

}
