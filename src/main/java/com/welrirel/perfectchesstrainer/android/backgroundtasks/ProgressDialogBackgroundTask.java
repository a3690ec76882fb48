/*
 * Base for background tasks that report progress through IProgressNotifier into a horizontal
 * progress dialog. Work code calls madeProgress() with the units done; it turns them into a whole
 * percentage of the total and publishes only rises, which AsyncTask delivers to onProgressUpdate()
 * on the UI thread. Cancelling the dialog sets canceled, and madeProgress() returns that flag so
 * the work can stop.
 */
package com.welrirel.perfectchesstrainer.android.backgroundtasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.welrirel.perfectchessdb.IProgressNotifier;

public abstract class ProgressDialogBackgroundTask extends AsyncTask<Object, Integer, String> implements IProgressNotifier {
    private long totalCount = 100;
    private long counter = 0;
    private int percentage = 0;
    protected boolean canceled = false;
    private ProgressDialog dialog;

    public ProgressDialogBackgroundTask(Context context, String title, long total) {
        totalCount = total;

        // A total of 0 becomes 1 so that the percentage never divides by zero.
        if (totalCount == 0) {
            totalCount = 1;
        }

        dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                canceled = true;
            }
        });
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        dialog.setProgress(values[0]);
    }

    @Override
    public boolean madeProgress(int units) {
        counter += units;
        int lastPercentage = percentage;
        // Example: a total of 400 and 6 units done give 1%; further units that keep the count
        // below 8 publish nothing new.
        percentage = (int) (counter * 100 / totalCount);
        if (lastPercentage < percentage) {
            publishProgress(percentage);
        }
        return canceled;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        dialog.dismiss();
    }
}
