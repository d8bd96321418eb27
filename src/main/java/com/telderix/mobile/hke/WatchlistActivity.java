/*
 * Lists watchlist entries read from WatchlistStore and edits them through WatchlistItemDialog.
 * Tapping an entry opens the dialog with that entry set; the add menu item opens it with no entry.
 * On OK the dialog adds or renames through WatchlistStore, then calls refreshWatchlist on its host
 * and sets MyApplication.pendingUpdate. Entries are strings holding an id and a name separated by
 * "|".
 */
package com.telderix.mobile.hke;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import java.util.List;

import app.adapter.WatchlistAdapter;
import model.WatchlistStore;

public class WatchlistActivity extends androidx.appcompat.app.AppCompatActivity {
    private WatchlistAdapter adapter;

    /**
     * Re-reads every entry from the store rather than patching the adapter. The dialog calls this
     * after each save.
     */
    public void refreshWatchlist() {
        List<String> watchlists = WatchlistStore.getWatchlists();
        adapter.setItems(watchlists);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watchlist);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ListView listView = findViewById(R.id.watchlist_listview);
        List<String> watchlists = WatchlistStore.getWatchlists();
        adapter = new WatchlistAdapter(this, watchlists);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Show edit dialog
                String item = (String) adapter.getItem(position);
                // The raw entry string is passed on; the dialog splits it on "|" to get the id and
                // the name.
                FragmentManager fm = getFragmentManager();
                WatchlistItemDialog watchlistDialog = new WatchlistItemDialog();
                watchlistDialog.setItem(item);
                watchlistDialog.show(fm, "watchlist_item");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_watchlist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add) {
            FragmentManager fm = getFragmentManager();
            WatchlistItemDialog watchlistDialog = new WatchlistItemDialog();
            watchlistDialog.show(fm, "watchlist_item");
            return true;
        }
        else if (id == android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The same dialog serves both modes: item null means add, and a set item means rename.
     */
    public static class WatchlistItemDialog extends DialogFragment implements View.OnClickListener {
        public final String TAG = WatchlistItemDialog.class.getName();
        private WatchlistActivity activity;
        private EditText nameInput;
        private Button okButton;
        private Button cancelButton;
        private String item = null;

        public void setItem(String item){
            this.item = item;
        }

        /**
         * The host is cast to WatchlistActivity, so attaching this dialog to any other activity
         * throws ClassCastException.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            this.activity = (WatchlistActivity) activity;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.watchlist_dialog_cancel) {
                dismiss();
            }else if (id == R.id.watchlist_dialog_ok) {
                String name = nameInput.getText().toString();
                if (item == null) {
                    // In add mode an empty name adds nothing, but the list is still refreshed and
                    // pendingUpdate is still set. Rename mode has no such check.
                    if (!name.isEmpty())
                        WatchlistStore.addItem(name);
                }else {
                    // With limit -1, trailing empty parts are kept; index 0 always exists. For
                    // "12|Tech" the id is "12".
                    String watchlistId = item.split("\\|", -1)[0];
                    WatchlistStore.updateItem(watchlistId, name);
                }
                activity.refreshWatchlist();
                dismiss();
                MyApplication.pendingUpdate = true;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflated with no parent because the dialog supplies its own window.
            View view = inflater.inflate(R.layout.dialog_watchlist_item, null /* parent */,
                    false /* attachToParent */);
            nameInput = view.findViewById(R.id.watchlist_dialog_name);
            okButton = view.findViewById(R.id.watchlist_dialog_ok);
            cancelButton = view.findViewById(R.id.watchlist_dialog_cancel);
            cancelButton.setOnClickListener(this);
            okButton.setOnClickListener(this);
            getDialog().setTitle("Watchlist");
            if (item != null && !item.isEmpty()){
                // This needs at least one "|" in the item. For "12|Tech" the field is prefilled
                // with "Tech".
                String name = item.split("\\|", -1)[1];
                nameInput.setText(name);
            }
            return view;
        }
    }
}
