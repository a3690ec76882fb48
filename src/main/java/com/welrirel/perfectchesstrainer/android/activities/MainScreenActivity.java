/*
 * Shows the databases held by the DatabaseManager singleton and starts work on them. The adapter
 * asks the manager for the count and the items on every call, so the list shows the current state
 * whenever notifyDataSetChanged() runs, which happens in onResume() and after a paste. A long
 * press opens the context menu, whose list position picks the database, and the options menu
 * starts the download task. Every task is built with this activity as its context.
 */
package com.welrirel.perfectchesstrainer.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welrirel.perfectchessdatabase.android.R;
import com.welrirel.perfectchessdb.DatabaseManager;
import com.welrirel.perfectchessdb.databases.IDatabase;
import com.welrirel.perfectchesstrainer.android.TrainerApplication;
import com.welrirel.perfectchesstrainer.android.backgroundtasks.CompactDatabaseTask;
import com.welrirel.perfectchesstrainer.android.backgroundtasks.CreateOpeningBookTask;
import com.welrirel.perfectchesstrainer.android.backgroundtasks.DownloadFromTWICTask;
import com.welrirel.perfectchesstrainer.android.backgroundtasks.PasteGamesTask;

import java.io.File;

/**
 * Lists the databases; a long press offers the database tasks, the options menu the download.
 */
public class MainScreenActivity extends Activity {
    /**
     * Item ids for the context and options menus; they must stay distinct because the handlers
     * switch on them.
     */
    private static final int MENU_COMPACT = 1;
    private static final int MENU_OPENING_BOOK = 2;
    private static final int MENU_COPY = 3;
    private static final int MENU_PASTE = 4;
    private static final int MENU_DOWNLOAD_TWIC = 5;

    private BaseAdapter databaseAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return DatabaseManager.getInstance().getNumberOfDatabase();
        }

        @Override
        public Object getItem(int position) {
            return DatabaseManager.getInstance().getDatabases().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new two-line row is inflated only when there is none to reuse.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            IDatabase database = (IDatabase) getItem(position);
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(database.getFilename());
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(database.getNumberOfGames() + " games");
            return convertView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_screen);
        TrainerApplication.createAppFolders();
        ListView databaseList = findViewById(R.id.databaseList);
        databaseList.setAdapter(databaseAdapter);
        // Enables the long press that opens the menu built in onCreateContextMenu.
        registerForContextMenu(databaseList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the manager's count and rows each time the screen comes back.
        databaseAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, MENU_COMPACT, Menu.NONE, "Compact");
        menu.add(Menu.NONE, MENU_OPENING_BOOK, Menu.NONE, "Create opening book");
        menu.add(Menu.NONE, MENU_COPY, Menu.NONE, "Copy games");
        menu.add(Menu.NONE, MENU_PASTE, Menu.NONE, "Paste games");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The list position equals the database's index in the manager's list, since the adapter
        // serves that same list by index.
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        IDatabase database = DatabaseManager.getInstance().getDatabases().get(position);
        switch (item.getItemId()) {
            case MENU_COMPACT:
                new CompactDatabaseTask(this, database).execute();
                return true;
            case MENU_OPENING_BOOK:
                // The book file takes the database name with its last extension replaced:
                // "games.pgn" becomes "games.bst", "a.b.pcdb" becomes "a.b.bst", and a name
                // without a dot just gets ".bst".
                String name = database.getFilename().replaceFirst("\\.[^.]*$", "");
                new CreateOpeningBookTask(this, database, new File(TrainerApplication.bookFolder, name + ".bst")).execute();
                return true;
            case MENU_COPY:
                // The clipboard gets every index from 0 to count - 1, so the whole database is
                // copied; the long count is cast to int for the array size.
                int[] indices = new int[(int) database.getNumberOfGames()];
                for (int i = 0; i < indices.length; i++) {
                    indices[i] = i;
                }
                DatabaseManager.getInstance().getClipBase().setClipboard(database, indices);
                return true;
            case MENU_PASTE:
                // An anonymous subclass refreshes the list once the task finishes, since pasting
                // changes the game count shown in the row; onPostExecute runs on the UI thread.
                new PasteGamesTask(this, database) {
                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        databaseAdapter.notifyDataSetChanged();
                    }
                }.execute();
                return true;
        }
        // Ids that are not handled here go to the default handling.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_DOWNLOAD_TWIC, Menu.NONE, "Download TWIC");
        // Returning true makes the menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DOWNLOAD_TWIC) {
            new DownloadFromTWICTask(this).execute();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
