/*
 * Compacts one database in the background and then refreshes the visible database list. It reports
 * the outcome in a toast. The progress total is the database's game count, and the task itself is
 * passed to compact.
 */
package com.welrirel.perfectchesstrainer.android.backgroundtasks;

import android.app.Activity;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.welrirel.perfectchessdatabase.android.R;
import com.welrirel.perfectchessdb.databases.IDatabase;
import com.welrirel.perfectchesstrainer.android.Utils;

public class CompactDatabaseTask extends ProgressDialogBackgroundTask {

    private Activity activity;
    private IDatabase database;

    public CompactDatabaseTask(Activity _activity, IDatabase _database) {
        super(_activity, "Compacting database", _database.getNumberOfGames());
        activity = _activity;
        database = _database;

    }

    @Override
    protected String doInBackground(Object... params) {
        long time = System.currentTimeMillis();
        // A false result from compact is treated as canceled or failed.
        boolean completed = database.compact(this);
        // Integer division truncates to whole seconds. For example, 2,500 ms is reported as "2s".
        long delta = (System.currentTimeMillis() - time) / 1000;
        String result;
        if (completed) {
            result = "Compacted " + database.getFilename() + " in " + delta + "s";
        } else {
            result = "Compacting " + database.getFilename() + " canceled or didn't work!";
        }
        return result;

    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Runs on the UI thread after the work finishes. The activity's layout must contain
        // databaseList with a BaseAdapter, so the list redraws any changed sizes or names.
        ListView databaseList = activity.findViewById(R.id.databaseList);
        BaseAdapter baseAdapter = (BaseAdapter) databaseList.getAdapter();
        baseAdapter.notifyDataSetChanged();
        Utils.toast(result);
    }
}
