/*
 * Shows the dividend list for the stock whose code and name come in as intent extras. onCreate
 * builds the list over a placeholder Quote and starts one FetchTask with request type "13". The
 * task answers through onDataReceived, which hands the fetched stock to the adapter. The loaded
 * flag connects that callback to onCreateOptionsMenu: whichever of data arrival and menu creation
 * comes second leaves the refresh item hidden.
 */
package com.telderix.mobile.hke;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import app.ui.attrs.DataCallback;

import app.adapter.DividendAdapter;

import com.google.android.gms.ads.AdRequest;

import model.ApiResponse;
import model.Dividend;
import model.Quote;

import task.FetchTask;

/**
 * Shows one stock's dividend records. One fetch starts in onCreate and its result comes back
 * through onDataReceived.
 */
public class DividendActivity extends AppCompatActivity implements DataCallback {

    private Quote info;
    private DividendAdapter adapter;
    private FirebaseAnalytics analytics;
    /**
     * True once data has arrived; onCreateOptionsMenu reads it to choose between the progress view
     * and a hidden item.
     */
    private boolean loaded = false;
    /**
     * Null until onCreateOptionsMenu runs, which is why onDataReceived checks it first.
     */
    private MenuItem refreshItem;
    private TextView emptyView;

    @Override
    public void onDataReceived(ApiResponse response) {
        loaded = true;
        // The empty-view text is set only here, so before an answer an empty list shows the
        // layout's own text.
        emptyView.setText("No dividend record found.");

        // The whole stock from the response replaces the placeholder Quote given to the adapter in
        // onCreate.
        adapter.setQuote(response.stock);
        if (refreshItem != null) {
            refreshItem.setActionView(null);
            refreshItem.setVisible(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dividend);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        analytics = FirebaseAnalytics.getInstance(this);

        // The launching intent must carry extras holding "stock" and "name"; getExtras is used
        // without a null check.
        Bundle extras = getIntent().getExtras();
        String stockCode = extras.getString("stock");
        String stockName = extras.getString("name");

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(stockName);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        emptyView = findViewById(R.id.dividend_text_empty);
        ListView listView = findViewById(R.id.dividend_list_view);
        listView.setEmptyView(emptyView);

        // The adapter starts on an empty Quote, so the list shows the empty view until
        // onDataReceived supplies the real one.
        List<Dividend> list = new ArrayList();
        this.info = new Quote();
        this.info.dividends = list;

        adapter = new DividendAdapter(this, info);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // Reset before the fetch so a menu built while the request runs shows the progress view.
        loaded = false;
        // The thread pool executor lets this fetch run alongside other AsyncTasks instead of
        // waiting in the serial queue.
        new FetchTask(DividendActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "13", stockCode);

        // Logs one select_content event per opening of this screen, tagged stock_info and
        // dividend.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "stock_info");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "dividend");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in onCreate just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dividend, menu);

        refreshItem = menu.findItem(R.id.action_refresh);
        // The progress view stays until onDataReceived clears it and hides the item.
        if (! loaded) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        } else {
            refreshItem.setVisible(false);
        }
        return true;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {

    }
}
