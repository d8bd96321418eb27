/*
 * Lists screener quotes for the option chosen in a toolbar spinner, in a RecyclerView with
 * pull-to-refresh, and lets a long-pressed row be added to the portfolio. A spinner selection
 * stores selectedIndex, logs the option label, and calls loadSummary. loadSummary cancels any
 * earlier FetchTask and starts one for the selected option code. onDataReceived replaces the
 * adapter's items, stops the refresh indicator and, 1.5 seconds later, calls the adapter's
 * finishLoading. A swipe reloads the same option, and the spinner position is saved and restored
 * when the activity is recreated.
 */
package com.telderix.mobile.hke;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import app.adapter.SummaryAdapter;
import app.common.DividerItemDecoration;
import model.ApiResponse;
import model.Quote;
import app.ui.attrs.DataCallback;
import task.FetchTask;
import storage.PortfolioManager;

public class SummaryActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, DataCallback {
    /********************************
     Variable for holding the data
     ********************************/
    private Spinner screenerSpinner;
    private SwipeRefreshLayout swipeRefresh;
    private SummaryAdapter summaryAdapter;
    private List<Quote> summaryItems;
    private FirebaseAnalytics mFirebaseAnalytics;

	/********************************
     Variable for UI view
    ********************************/
    private Menu menu;
    private MenuItem refreshItem=null;
    /**
     * optionCodes and optionLabels are read from two resource arrays and indexed by the same
     * spinner position, so the code and label of an option share one index.
     */
    private String[] optionCodes;
    private String[] optionLabels;
    /**
     * The spinner position whose code loadSummary sends. It is 0 until the spinner reports a
     * selection.
     */
    private int selectedIndex = 0;
    @Override
    public void onRefresh() {
        loadSummary();
    }

    /**
     * The list is replaced, not appended to. finishLoading runs 1500 ms later through a Handler
     * bound to the looper of the thread that calls this method.
     */
    @Override
    public void onDataReceived(ApiResponse response){
        loaded = true;
        summaryItems = response.screenerQuotes;
        summaryAdapter.setItems(summaryItems);
        swipeRefresh.setRefreshing(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                summaryAdapter.finishLoading();
            }
        }, 1500);
    }

    @Override
    public void onBitmapLoaded(Bitmap image){

    }
    /********************************
     General flag use for action status
     ********************************/
    boolean loaded = false;
    private FetchTask fetchTask;

    /**
     * The refresh indicator is turned on here, so a spinner change shows it just as a swipe does.
     */
    public void loadSummary(){
        loaded = false;
        //fire the async task to take data
        swipeRefresh.setRefreshing(true);
        // Sends the request code "3" with the code of the selected option.
        // A fetch still running for the previous option is cancelled, so its answer never shows.
        if (fetchTask != null) {
            fetchTask.cancel(false);
        }
        fetchTask = new FetchTask(this);
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "3", optionCodes[selectedIndex]);
    }

    /**
     * For the add item, the row's symbol is stored in the portfolio as both arguments, and the
     * app-wide pendingSync flag is set. The toast then reads, for example, "ABC added.". Any other
     * item only shows "portfolio added".
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A RecyclerView gives no AdapterContextMenuInfo: the adapter keeps the long-pressed row.
        Quote quote = summaryAdapter.getItem(summaryAdapter.getLongPressedPosition());
        int id = item.getItemId();
        String toastMsg = "portfolio added";

        if(id == R.id.pop_add_portfolio){
            //do add portfolio
            PortfolioManager pm = new PortfolioManager(this);
            pm.addToPortfolio(quote.symbol, quote.symbol);
            MyApplication.pendingSync = true;
            toastMsg = quote.symbol+" added.";
        }
        Toast toast = Toast.makeText(this, toastMsg, Toast.LENGTH_LONG);
        toast.show();
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);


        final Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // for custom back button in action bar, else, it is default "<"android back from this activity.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        /********************************
         ** Config 1 - Connector Firebase
         ********************************/
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        optionCodes = getResources().getStringArray(R.array.summary_dropdown_code);
        optionLabels = getResources().getStringArray(
                R.array.summary_dropdown_options);
        // The spinner's entries come from the same labels array as optionLabels. The action bar's
        // themed context gives them the toolbar's styling.
        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(getSupportActionBar().getThemedContext(),
                        R.array.summary_dropdown_options,
                        android.R.layout.simple_spinner_dropdown_item);
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        // - Apply the adapter to the spinner
        screenerSpinner = findViewById(R.id.toolbar_spinner);
        screenerSpinner.setAdapter(adapter);

        screenerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // position indexes optionLabels directly, which works because the spinner adapter
                // was built from that same array.
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, optionLabels[position]);
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
                selectedIndex = position;
                loadSummary();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        swipeRefresh = findViewById(R.id.summary_swipe_container);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark,
                android.R.color.holo_red_dark);
        swipeRefresh.setOnRefreshListener(this);

        // The indicator starts 200 px above the top and comes to rest 16 px below it.
        swipeRefresh.setProgressViewOffset(false, -200, 16);

        summaryItems = new ArrayList<>();
        // Set the adapter
        summaryAdapter = new SummaryAdapter(summaryItems);
        RecyclerView recyclerView = findViewById(R.id.summary_list_view);
        // Changes to the adapter's contents never resize the RecyclerView itself, so it can skip
        // measuring itself again.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(summaryAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        // A long press on the list opens the context menu built in onCreateContextMenu.
        registerForContextMenu(recyclerView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the summary list gets the add-to-portfolio menu.
        if(v.getId() == R.id.summary_list_view){

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.popup_menu_add_portfolio, menu);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.summary, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == android.R.id.home) {// This ID represents the Home or Up button.
            // Up returns to the parent activity declared for this one. The settings item is
            // consumed but does nothing.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }else if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate has found the spinner, and restores its position only when one was
        // saved.
        if (savedInstanceState.containsKey("selected_navigation_item") && screenerSpinner!=null) {
            screenerSpinner.setSelection(savedInstanceState.getInt("selected_navigation_item"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(screenerSpinner!=null){
            // The spinner position is saved before super runs, and onRestoreInstanceState reads it
            // back under the same key.
            outState.putInt("selected_navigation_item", screenerSpinner.getSelectedItemPosition());
        }
        super.onSaveInstanceState(outState);
    }
}
