/*
 * Lists currency rates fetched with FetchTask code "28", once on creation and again on every pull
 * to refresh. loadRates turns on the swipe indicator and starts the task. onDataReceived replaces
 * the adapter's quotes, writes the empty-list message and turns the indicator off, so the
 * indicator stays on until the answer arrives.
 */
package com.telderix.mobile.hke;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import app.adapter.CurrencyAdapter;
import app.ui.attrs.DataCallback;
import model.ApiResponse;
import model.Quote;
import task.FetchTask;

/**
 * Currency rates against the Hong Kong dollar (drawer item 4), both directions per row. Pull to
 * refresh loads them again.
 */
public class CurrencyActivity extends AppCompatActivity implements DataCallback, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Created once in onCreate with an empty list; setQuotes swaps its rows on each answer.
     */
    private CurrencyAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyView;

    private void loadRates() {
        // Needed for the load started from onCreate, where no pull has shown the indicator; for a
        // pull it is already showing.
        swipeRefresh.setRefreshing(true);
        new FetchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "28");
    }

    @Override
    public void onDataReceived(ApiResponse response) {
        // A failed fetch gives a response without quotes: the list empties and says so.
        adapter.setQuotes(response.quotes != null ? response.quotes : new ArrayList<Quote>());
        // Written after each answer, so the message always belongs to a finished load.
        emptyView.setText(R.string.currency_empty);
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
    }

    @Override
    public void onRefresh() {
        loadRates();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currency);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(R.string.title_currency);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        emptyView = findViewById(R.id.currency_empty);
        ListView listView = findViewById(R.id.currency_list_view);
        listView.setEmptyView(emptyView);
        adapter = new CurrencyAdapter(this, new ArrayList<Quote>());
        listView.setAdapter(adapter);

        swipeRefresh = findViewById(R.id.currency_swipe_container);
        // The indicator cycles through these colours while a load runs.
        swipeRefresh.setColorSchemeResources(android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark, android.R.color.holo_blue_dark, android.R.color.holo_red_dark);
        swipeRefresh.setOnRefreshListener(this);

        // The first load; later loads come only from onRefresh.
        loadRates();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
