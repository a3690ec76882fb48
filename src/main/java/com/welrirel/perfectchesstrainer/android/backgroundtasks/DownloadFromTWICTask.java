/*
 * Downloads the most recent TWIC issues in the background and turns them into loaded databases. It
 * reads the latest issue number from the configured base URL. For up to three issues not already
 * present as .pcdb files, it downloads the zip, extracts it into the internet folder, loads the
 * expected twicN.pcdb and deletes the zip. Progress goes to a notification. Loaded databases are
 * collected on the worker thread and registered with DatabaseManager only in onPostExecute on the
 * UI thread. TrainerApplication.createAppFolders must have set internetFolder first.
 */
package com.welrirel.perfectchesstrainer.android.backgroundtasks;

import android.content.Context;
import android.preference.PreferenceManager;

import com.welrirel.perfectchessdb.DatabaseManager;
import com.welrirel.perfectchessdb.NullProgressNotifier;
import com.welrirel.perfectchessdb.databases.IDatabase;
import com.welrirel.perfectchessdb.databases.pcdb.PCDBDatabase;
import com.welrirel.perfectchesstrainer.android.TrainerApplication;
import com.welrirel.perfectchesstrainer.android.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadFromTWICTask extends NotificationProgressBackgroundTask {
    /**
     * Filled by doInBackground and read by onPostExecute, which AsyncTask runs only after the
     * background work ends.
     */
    private ArrayList<IDatabase> databases = new ArrayList<IDatabase>();

    public DownloadFromTWICTask(Context context) {
        // Starts with a total of 0, which the base class raises to 1. Real totals are set per
        // download and per extraction.
        super(TrainerApplication.getAppContext(), "Download TWIC", 0);
        Utils.toast("Downloading TWIC in background");
    }

    @Override
    protected String doInBackground(Object... params) {

        int latestIssue = getNumberOfLatestIssue();
        // Walks down from the latest issue: with latest 1500 it tries 1500, 1499 and 1498. With
        // latest 2 it tries 2 and 1. With -1, from a failed lookup, it tries nothing.
        for (int i = latestIssue; i > latestIssue - 3 && i > 0; i--) {
            File zipFile = new File(TrainerApplication.internetFolder, "twic" + i + ".zip");
            File pcdbFile = new File(TrainerApplication.internetFolder, "twic" + i + ".pcdb");
            // Issues already converted are skipped, so rerunning the task downloads only what is
            // new.
            if (!pcdbFile.exists()) {
                setSubTitle("Download TWIC " + i);

                downloadFromURL(i, zipFile);
                // downloadFromURL deletes the file on error or on a size mismatch, and
                // File.length() returns 0 for a missing file, so this skips failed downloads.
                if (zipFile.length() > 0) {
                    setSubTitle("Extract TWIC " + i);

                    unZipIt(zipFile.getAbsolutePath(), TrainerApplication.internetFolder.getAbsolutePath());
                    // Opens the database file named for this issue. If loading throws IOException,
                    // it is logged and that issue is left out of the list.
                    IDatabase db = new PCDBDatabase(new File(TrainerApplication.internetFolder, "twic" + i + ".pcdb").getAbsolutePath());
                    try {
                        db.load(new NullProgressNotifier());
                        databases.add(db);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The archive is removed whether or not loading succeeded.
                    zipFile.delete();
                }

            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Registration runs here on the UI thread, not in doInBackground.
        for (IDatabase database : databases) {
            DatabaseManager.getInstance().addDatabase(database);
        }
    }

    private String getBaseUrl() {
        // The base URL comes from the "pref_twic_url" preference. "/files/..." paths are appended
        // to it.
        return PreferenceManager.getDefaultSharedPreferences(TrainerApplication.getAppContext()).getString("pref_twic_url", "http://downloads.example");
    }

    private int getNumberOfLatestIssue() {
        // Stays -1 on any failure, which makes the download loop run zero times.
        int result = -1;
        try {
            String urlText = getBaseUrl() + "/files/last_issue.txt";

            URL website;
            website = new URL(urlText);
            ReadableByteChannel rbc = Channels.newChannel(website.openStream());
            File tmpFile = File.createTempFile("twic", ".html");
            FileOutputStream fos = new FileOutputStream(tmpFile);
            // only the first 10 bytes hold the issue number
            fos.getChannel().transferFrom(rbc, 0, 10);
            fos.close();
            rbc.close();
            Scanner scanner = new Scanner(tmpFile);
            // The "\\Z" delimiter returns the whole copied text as one token. It must parse as an
            // integer, or the exception is caught and -1 is returned.
            String content = scanner.useDelimiter("\\Z").next();
            scanner.close();
            tmpFile.delete();
            result = Integer.parseInt(content);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }


    public File downloadFromURL(int number, File downloadFile) {
        try {
            URL url = new URL(getBaseUrl() + "/files/twic" + number + ".zip");
            URLConnection ucon = url.openConnection();
            ucon.connect();


            // The reported size drives the notification's progress total and the completeness
            // check below.
            int lengthOfFile = ucon.getContentLength();

            setTotalCount(lengthOfFile);
            setCount(0);

            try (InputStream inputStream = new BufferedInputStream(url.openStream());
                 OutputStream outputStream = new FileOutputStream(downloadFile)) {
                byte data[] = new byte[1024];

                int count;
                while ((count = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, count);
                    madeProgress(count);
                }

                outputStream.flush();
            }
            // a dropped connection ends the stream early: keep no partial archive
            if (lengthOfFile >= 0 && downloadFile.length() != lengthOfFile) {
                downloadFile.delete();
            }
            return downloadFile;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Deleting on error leaves no file, so the caller sees length 0 and skips extraction.
            downloadFile.delete();
        }
        return downloadFile;
    }

    private void unZipIt(String zipFile, String outputFolder) {

        byte[] buffer = new byte[1024];

        try {

            //create output directory if not exists
            File folder = new File(outputFolder);
            if (!folder.exists()) {
                folder.mkdir();
            }
            // The trailing separator makes the prefix check exact. For example, ".../internet/"
            // does not match a path in a sibling folder ".../internet2".
            String folderPath = folder.getCanonicalPath() + File.separator;

            setCount(0);
            // Progress is reset for the extraction phase. The total is the size of the compressed
            // archive.
            setTotalCount(new File(zipFile).length());
            //get the zip file content
            ZipInputStream zis =
                    new ZipInputStream(new FileInputStream(zipFile));
            //get the zipped file list entry
            ZipEntry ze = zis.getNextEntry();

            while (ze != null) {

                String fileName = ze.getName();
                File newFile = new File(outputFolder + File.separator + fileName);

                // skip entries that would end up outside the output folder
                if (!newFile.getCanonicalPath().startsWith(folderPath)) {
                    zis.closeEntry();
                    ze = zis.getNextEntry();
                    continue;
                }

                // Creates folders for entries stored under subdirectories inside the archive.
                new File(newFile.getParent()).mkdirs();

                FileOutputStream fos = new FileOutputStream(newFile);

                int len;
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                    madeProgress(len);
                }

                fos.close();
                zis.closeEntry();
                ze = zis.getNextEntry();
            }

            zis.close();

        } catch (IOException ex) {
            // An IOException stops extraction of the remaining entries and is only logged.
            ex.printStackTrace();
        }
    }
}
