/*
 * Robolectric tests of the trainer's main screen. start writes the database paths to
 * databases.sav, runs the application's onCreate, makes AsyncTasks run inline, and builds
 * MainScreenActivity. The tests press list rows and options-menu items, let the main looper run,
 * and then check toasts, list rows, DatabaseManager, notifications and media players. The download
 * tests point pref_twic_url at a local HTTP server, which serves either whole files or a body cut
 * off halfway.
 */
package com.welrirel.perfectchesstrainer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.welrirel.perfectchessdatabase.android.R;
import com.welrirel.perfectchessdb.DatabaseManager;
import com.welrirel.perfectchessdb.Game;
import com.welrirel.perfectchessdb.NullProgressNotifier;
import com.welrirel.perfectchessdb.databases.pcdb.PCDBDatabase;
import com.welrirel.perfectchessdbapplib.SoundInterface;
import com.welrirel.perfectchessdbapplib.SoundService;
import com.welrirel.perfectchesstrainer.android.activities.MainScreenActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import downloadserver.DownloadServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Every game is a White win, White is "Player i", and after 1. e4 Black plays e5 for even i
     * and c5 for odd i.
     */
    private static File createDatabase(File file, int games) throws Exception {
        PCDBDatabase db = new PCDBDatabase(file.getAbsolutePath());
        db.load(new NullProgressNotifier());
        for (int i = 0; i < games; i++) {
            Game game = new Game();
            game.setTag("White", "Player " + i);
            game.setTag("Result", "1-0");
            game.setTag("WhiteElo", "2400");
            game.setTag("BlackElo", "2300");
            game.doMove("e2e4", true);
            game.doMove(i % 2 == 0 ? "e7e5" : "c7c5", true);
            db.addGame(game);
        }
        return file;
    }

    private MainScreenActivity start(File... databases) throws Exception {
        TrainerApplication app = (TrainerApplication) RuntimeEnvironment.getApplication();
        // databases.sav holds one absolute path per line.
        FileWriter writer = new FileWriter(new File(app.getFilesDir(), "databases.sav"));
        for (File f : databases) {
            writer.write(f.getAbsolutePath() + "\n");
        }
        writer.close();
        // onCreate is called only after databases.sav has been written.
        app.onCreate();
        // AsyncTasks run on the thread that submits them, so their work is done before the
        // activity build returns or the looper goes idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return Robolectric.buildActivity(MainScreenActivity.class).setup().get();
    }

    private void longPressAndChoose(MainScreenActivity activity, int position, int menuIndex) {
        ListView list = activity.findViewById(R.id.databaseList);
        // A long press opens an AlertDialog of actions, and menuIndex picks the item; idling the
        // main looper runs the posted work before the caller asserts.
        list.getChildAt(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(menuIndex);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startListsDatabases() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        MainScreenActivity activity = start(createDatabase(new File(dir, "a.pcdb"), 2));
        ListView list = activity.findViewById(R.id.databaseList);
        // Three rows come before the listed files, so the first database is row 3, and its
        // DatabaseManager index is also 3.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("a.pcdb", ((TextView) list.getChildAt(3).findViewById(android.R.id.text1)).getText());
        assertEquals("2 games", ((TextView) list.getChildAt(3).findViewById(android.R.id.text2)).getText());
    }

    @Test
    public void compactDatabase() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        MainScreenActivity activity = start(createDatabase(new File(dir, "b.pcdb"), 3));
        // Deleting only marks the game, so the count still shows 3 until the compact item, menu
        // index 0, drops it to 2.
        DatabaseManager.getInstance().getDatabases().get(3).deleteGame(0);
        longPressAndChoose(activity, 3, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Compacted b.pcdb in "));
        ListView list = activity.findViewById(R.id.databaseList);
        assertEquals("2 games", ((TextView) list.getChildAt(3).findViewById(android.R.id.text2)).getText());
    }

    @Test
    public void createOpeningBook() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        MainScreenActivity activity = start(createDatabase(new File(dir, "c.pcdb"), 4));
        // Menu index 1 writes an opening book named after the database into bookFolder.
        longPressAndChoose(activity, 3, 1);
        File book = new File(TrainerApplication.bookFolder, "c.bst");
        assertTrue(book.length() > 0);
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Wrote [1-9]\\d* positions to file c.bst"));
    }

    @Test
    public void copyAndPasteGames() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        MainScreenActivity activity = start(createDatabase(new File(dir, "d.pcdb"), 2), createDatabase(new File(dir, "e.pcdb"), 1));
        // Menu index 2 on d.pcdb copies its 2 games, and index 3 on e.pcdb pastes them after its
        // own game, so index 2 holds d's second game, "Player 1".
        longPressAndChoose(activity, 3, 2);
        longPressAndChoose(activity, 4, 3);
        assertEquals("Copied 2 games to e.pcdb", ShadowToast.getTextOfLatestToast());
        ListView list = activity.findViewById(R.id.databaseList);
        assertEquals("3 games", ((TextView) list.getChildAt(4).findViewById(android.R.id.text2)).getText());
        assertEquals(3, DatabaseManager.getInstance().getDatabases().get(4).getNumberOfGames());
        assertEquals("Player 1", DatabaseManager.getInstance().getDatabases().get(4).getGameInfo(2).getTag("White"));
    }

    private void downloadTwic(int port) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_twic_url", "http://127.0.0.1:" + port).commit();
        MainScreenActivity activity = start();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The first options-menu item starts the download from the configured address.
        activity.onOptionsItemSelected(menu.getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadLatestThreeTwicIssues() throws Exception {
        File served = new File(RuntimeEnvironment.getApplication().getCacheDir(), "served");
        served.mkdirs();
        // Issues 4 to 7 are served, issue i holding i games, and last_issue.txt names 7 as the
        // newest.
        for (int i = 4; i <= 7; i++) {
            File pcdb = createDatabase(new File(served, "twic" + i + ".pcdb"), i);
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served, "twic" + i + ".zip")));
            zip.putNextEntry(new ZipEntry(pcdb.getName()));
            Files.copy(pcdb.toPath(), zip);
            zip.close();
        }
        Files.write(new File(served, "last_issue.txt").toPath(), "7".getBytes());
        HttpServer server = DownloadServer.start(served, 0);
        try {
            downloadTwic(server.getAddress().getPort());
        } finally {
            server.stop(0);
        }
        // Three fixed rows plus three issues give 6, so issue 4 is not fetched. The newest issue
        // comes first at index 3, and index 5 holds twic5 with its 5 games.
        assertEquals(6, DatabaseManager.getInstance().getNumberOfDatabase());
        assertEquals("twic7.pcdb", DatabaseManager.getInstance().getDatabases().get(3).getFilename());
        assertEquals(5, DatabaseManager.getInstance().getDatabases().get(5).getNumberOfGames());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Finished", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void droppedDownloadIsNotKept() throws Exception {
        File served = new File(RuntimeEnvironment.getApplication().getCacheDir(), "twic7.pcdb");
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(zipped);
        zip.putNextEntry(new ZipEntry("twic7.pcdb"));
        Files.copy(createDatabase(served, 50).toPath(), zip);
        zip.close();
        // a server whose connection drops halfway through each archive
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    // Reads only the request line and takes the path from it.
                    String path = new java.util.Scanner(socket.getInputStream()).nextLine().split(" ")[1];
                    byte[] body = path.endsWith(".txt") ? "7".getBytes() : zipped.toByteArray();
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
                    // The header announces the full length, but only half of each archive is sent
                    // before the socket closes.
                    out.write(body, 0, path.endsWith(".txt") ? body.length : body.length / 2);
                    socket.close();
                }
            } catch (Exception e) {
                // server closed
            }
        }).start();
        try {
            downloadTwic(server.getLocalPort());
        } finally {
            server.close();
        }
        // Only the three fixed rows remain, and neither the partial archive nor an unpacked
        // database is left in internetFolder.
        assertEquals(3, DatabaseManager.getInstance().getNumberOfDatabase());
        assertFalse(new File(TrainerApplication.internetFolder, "twic7.pcdb").exists());
        assertFalse(new File(TrainerApplication.internetFolder, "twic7.zip").exists());
    }

    @Test
    public void soundsPlayUnlessSwitchedOff() throws Exception {
        // Every media source reports a 200 ms duration and no preparation delay, and each created
        // player's shadow is collected in creation order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        start();
        SoundService.getInstance().playSound(SoundInterface.SoundType.MOVE);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Player 2 is prepared but not started by the MOVE sound.
        assertEquals(ShadowMediaPlayer.State.PREPARED, players.get(2).getState());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_sound", false).commit();
        SoundService.getInstance().playSound(SoundInterface.SoundType.WRONG);
        // With pref_sound off, playing WRONG leaves player 2 only prepared.
        assertEquals(ShadowMediaPlayer.State.PREPARED, players.get(2).getState());
    }
}
