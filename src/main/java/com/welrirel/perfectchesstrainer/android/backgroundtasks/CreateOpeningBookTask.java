/*
 * Builds an opening statistics file from a database in the background and shows the generator's
 * result text, or the exception message, in a toast. The progress total is the database's game
 * count.
 */
package com.welrirel.perfectchesstrainer.android.backgroundtasks;

import android.content.Context;

import com.welrirel.perfectchessdb.book.StatisticsGenerator;
import com.welrirel.perfectchessdb.databases.IDatabase;
import com.welrirel.perfectchesstrainer.android.Utils;

import java.io.File;

public class CreateOpeningBookTask extends ProgressDialogBackgroundTask {


    private IDatabase database;
    private File file;
    private String createResult;

    public CreateOpeningBookTask(Context context, IDatabase _database, File _file) {
        super(context, "Create opening statistics", _database.getNumberOfGames());
        file = _file;
        database = _database;
    }

    @Override
    protected String doInBackground(Object... params) {
        try {
            // The text is kept in a field, not returned, because doInBackground returns null and
            // onPostExecute toasts createResult instead of its argument.
            createResult = new StatisticsGenerator().create(this, database, file, 20, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
            // An exception's message, which may be null, replaces the result text.
            createResult = ex.getMessage();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Utils.toast(createResult);
    }
}
