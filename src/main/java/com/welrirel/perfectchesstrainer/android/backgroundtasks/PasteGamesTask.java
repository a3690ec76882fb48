/*
 * Copies every game from the shared clipboard database into a target database in the background,
 * with one progress unit per game. It then toasts how many games were copied. The dialog title and
 * progress total are taken from the clipboard count when the task is constructed.
 */
package com.welrirel.perfectchesstrainer.android.backgroundtasks;

import android.content.Context;

import com.welrirel.perfectchessdb.DatabaseManager;
import com.welrirel.perfectchessdb.databases.ClipboardBase;
import com.welrirel.perfectchessdb.databases.IDatabase;
import com.welrirel.perfectchesstrainer.android.Utils;

public class PasteGamesTask extends ProgressDialogBackgroundTask {
    /**
     * The clipboard reference is captured at construction. The loop and the final toast read its
     * count again, so they reflect its contents at those later moments.
     */
    private ClipboardBase clipBase = DatabaseManager.getInstance().getClipBase();
    private IDatabase database;

    public PasteGamesTask(Context context, IDatabase _database) {
        super(context, "Copy " + DatabaseManager.getInstance().getClipBase().getNumberOfGames() + " games to " + _database.getFilename(), DatabaseManager.getInstance().getClipBase().getNumberOfGames());
        database = _database;
    }

    @Override
    protected String doInBackground(Object... params) {
        for (int i = 0; i < clipBase.getNumberOfGames(); i++) {
            database.addGame(clipBase.getGame(i));
            // The return value of madeProgress is not checked, so the copy always runs over every
            // clipboard game.
            madeProgress(1);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // The toast is shown before the base class's post-execute handling runs.
        Utils.toast("Copied " + DatabaseManager.getInstance().getClipBase().getNumberOfGames() + " games to " + database.getFilename());
        super.onPostExecute(result);
    }
}
