/*
 * Searches for quotes or shows a picked search suggestion, listing the results in a ListView and
 * opening another screen for a tapped row. onCreate reads the "search_type" extra to set addMode,
 * builds the adapter, and then passes the launch intent to handleIntent. onNewIntent sends later
 * search intents through the same path. A typed query starts a FetchTask whose answer arrives in
 * onDataReceived, which fills the list and hides the toolbar progress item. Because the options
 * menu can be built after a fetch has started, the searchFinished flag tells onCreateOptionsMenu
 * whether to show that progress item.
 */
package com.telderix.mobile.hke;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.List;

import app.adapter.SearchResultAdapter;
import model.ApiResponse;
import model.Quote;
import task.FetchTask;
import app.ui.attrs.DataCallback;

public class SearchActivity extends AppCompatActivity implements DataCallback {

    /**
     * Add-transaction mode: a selected result opens AddTrxActivity
     */
    private boolean addMode = false;
    private ListView resultsList = null;
    private String query = "";
    /**
     * False from the start of a fetch until onDataReceived runs. onCreateOptionsMenu reads it
     * because handleIntent can run in onCreate before the menu exists, and at that point
     * showProgress has nothing to change.
     */
    private boolean searchFinished = true;
    private SearchView searchView = null;
    private String searchType;
    private SearchResultAdapter searchAdapter;
    private TextView emptyText;

    /**
     * query is cleared first, so it holds only the current intent's text. Intents whose action is
     * neither SEARCH nor VIEW change nothing else.
     */
    private void handleIntent(Intent intent) {
        query = null;
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            if (query != null) {
                // perform a search
                searchFinished = false;
                showProgress(true);
                // The request code "10" and the query are passed to the task, and this activity is
                // given to it as the DataCallback that receives the answer.
                new FetchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "10", query);
            } else if (searchView != null) {
                // A SEARCH intent with no query text only moves focus to the search field, and
                // only once the menu has created it.
                searchView.requestFocusFromTouch();
            }
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            //the intent was trigger by a search suggestion
            String dataString = intent.getDataString();
            // The suggestion's extra data is copied onto the single result row when not in add
            // mode.
            String extra = (String) bundle.get(SearchManager.EXTRA_DATA_KEY);
            // In add mode the suggestion goes straight to AddTrxActivity, with the data string as
            // both name and number. finish() removes this screen, so Back does not return to it.
            if(addMode){
                Intent addIntent = new Intent(this, AddTrxActivity.class);
                addIntent.putExtra("name", dataString);
                addIntent.putExtra("number", dataString);
                this.startActivity(addIntent);
                finish();
            }else{
                // The chosen suggestion becomes the only result row, its symbol set to the data
                // string.
                List<Quote> list = new ArrayList<>();
                Quote quote = new Quote();
                quote.symbol=dataString;
                quote.extra = extra;
                list.add(quote);
                searchAdapter.setItems(list);
            }
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {

    }

    @Override
    public void onDataReceived(ApiResponse response){

        searchFinished = true;
        // The net effect is that the adapter's loading flag ends true outside add mode and false
        // in add mode.
        searchAdapter.setLoading(true);
        if(addMode){
            searchAdapter.setLoading(false);
        }
        // The empty view's message is set only once an answer has come back.
        emptyText.setText("No record found.");
        searchAdapter.setItems(response.searchResults);
        showProgress(false);
    }

    /**
     * Showing swaps the refresh item's action view for an indeterminate progress layout. Hiding
     * clears the action view and hides the item. This does nothing until onCreateOptionsMenu has
     * stored the menu and while the menu has no refresh item.
     */
    public void showProgress(boolean show){
        if(optionsMenu!=null){
            MenuItem refreshItem = optionsMenu.findItem(R.id.action_refresh);
            if(refreshItem!=null){
                if(show){
                    refreshItem.setVisible(true);
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                }else{
                    refreshItem.setActionView(null);
                    refreshItem.setVisible(false);
                }
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        searchType = intent.getStringExtra("search_type");
        // A missing extra, or any value other than "A" or "a", leaves add mode off.
        addMode = "A".equalsIgnoreCase(searchType);

        emptyText = findViewById(R.id.search_text_empty);
        resultsList = findViewById(R.id.search_list_view);
        // The ListView shows emptyText whenever the adapter has no rows.
        resultsList.setEmptyView(emptyText);

        List<Quote> items = new ArrayList<>();
        searchAdapter = new SearchResultAdapter(this, items);
        resultsList.setAdapter(searchAdapter);
        resultsList.setItemsCanFocus(true);

        // A tapped row sends its symbol onward. In add mode it becomes both name and number for
        // AddTrxActivity. Otherwise it becomes number and code for QuoteDetailActivity, with
        // "where" set to "s". Unlike the suggestion path, this screen stays open.
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Quote quote = searchAdapter.getItem(position);
                Intent goTo;
                if(addMode){
                    goTo = new Intent(SearchActivity.this, AddTrxActivity.class);
                    goTo.putExtra("name", quote.symbol);
                    goTo.putExtra("number", quote.symbol);
                }else{
                    goTo = new Intent(SearchActivity.this, QuoteDetailActivity.class);
                    goTo.putExtra("number", quote.symbol);
                    goTo.putExtra("code", quote.symbol);
                    goTo.putExtra("where", "s");
                }
                SearchActivity.this.startActivity(goTo);
            }
        });

        // Runs after the adapter exists, because the VIEW branch writes straight into
        // searchAdapter.
        handleIntent(getIntent());
    }

    /**
     * Null until onCreateOptionsMenu runs. showProgress checks for that.
     */
    private Menu optionsMenu;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search, menu);
        // show progress if search is not completed
        if (!searchFinished) {
            showProgress(true);
        }
        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The search item starts expanded and setIconifiedByDefault(false) keeps the field open.
        // The searchable info for this activity routes submitted queries back here as SEARCH
        // intents.
        searchItem.expandActionView();
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        ComponentName searchComponent = new ComponentName(this, SearchActivity.class);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(searchComponent));

        searchView.setIconifiedByDefault(false);
        searchView.requestFocus();
        // Asks the window to show the soft keyboard along with the focused search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest search rather than the launch
        // intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {

            return super.onOptionsItemSelected(item);
        }

    }
}
