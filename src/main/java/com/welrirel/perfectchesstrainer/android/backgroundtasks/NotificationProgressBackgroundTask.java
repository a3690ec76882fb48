/*
 * Base class for background tasks that show progress in a system notification instead of a dialog.
 * Worker code calls madeProgress with completed units. It recomputes a whole-number percentage and
 * publishes only when that percentage rises, and onProgressUpdate then redraws the notification on
 * the UI thread. setCount, setTitle and setSubTitle post the notification directly. onPostExecute
 * switches it to a finished state and sets the flag read by isFinished, so subclasses overriding
 * it must call super.
 */
package com.welrirel.perfectchesstrainer.android.backgroundtasks;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.welrirel.perfectchessdb.IProgressNotifier;
import com.welrirel.perfectchesstrainer.android.TrainerApplication;
import com.welrirel.perfectchesstrainer.android.activities.MainScreenActivity;

public abstract class NotificationProgressBackgroundTask extends AsyncTask<Object, Integer, String> implements IProgressNotifier {
    private long totalCount = 100;
    private long counter = 0;
    private int percentage = 0;
    /**
     * madeProgress returns this flag, so worker loops that check the return value can stop.
     * Subclasses can set it.
     */
    protected boolean canceled = false;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * The title doubles as the notification tag with fixed id 1, so tasks with the same title
     * share and overwrite one notification.
     */
    private String tag = "";
    private boolean finished = false;

    public NotificationProgressBackgroundTask(Context context, String title, long total) {
        totalCount = total;
        tag = title;

        // A zero total would divide by zero in the percentage formula, so it is raised to 1.
        if (totalCount == 0) {
            totalCount = 1;
        }

        Intent intent = new Intent(context, MainScreenActivity.class);
        // Tapping the notification opens MainScreenActivity.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mNotifyManager = (NotificationManager) TrainerApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(TrainerApplication.getAppContext());
        mBuilder.setContentTitle(title)
                .setSmallIcon(android.R.drawable.stat_sys_download);

        mBuilder.setProgress(100, 0, false);
        mBuilder.setContentIntent(pi);
    }

    public void setTotalCount(long total) {
        totalCount = total;
        if (totalCount == 0) {
            totalCount = 1;
        }

    }

    public void setCount(int count) {
        counter = count;
        // Integer percentage, for example counter 250 of total 1000 gives 25. This posts
        // immediately from whichever thread calls it.
        percentage = (int) (counter * 100 / totalCount);
        mBuilder.setProgress(100, percentage, false);
        mNotifyManager.notify(tag, 1, mBuilder.build());
    }

    public void setTitle(String title) {
        mBuilder.setContentTitle(title);
        mNotifyManager.notify(tag, 1, mBuilder.build());
    }

    public void setSubTitle(String title) {
        mBuilder.setContentText(title);
        mNotifyManager.notify(tag, 1, mBuilder.build());
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Uses the percentage field kept by madeProgress, not the published values.
        mBuilder.setProgress(100, percentage, false);

        mNotifyManager.notify(tag, 1, mBuilder.build());
    }


    @Override
    public boolean madeProgress(int units) {
        counter += units;
        int lastPercentage = percentage;
        // For example, with total 1000, counters 0 to 9 give 0 and counter 15 gives 1. Publishing
        // only on a rise limits updates to about one per whole percent.
        percentage =  (int) (counter * 100 / totalCount);
        if (lastPercentage < percentage) {
            publishProgress(percentage);
        }
        return canceled;
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        mBuilder.setContentText("Finished");
        // A zero max removes the progress bar from the finished notification.
        mBuilder.setProgress(0, 0, false);
        mNotifyManager.notify(tag, 1, mBuilder.build());
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }
}
