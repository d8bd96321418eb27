/*
 * Shows a stock's recent prices in a list backed by HistoricPriceAdapter. onCreate sets the title
 * and subtitle from the extras and starts FetchTask code "8". onDataReceived then hides the
 * progress bar, writes the no-data text and hands the answer's quote to the adapter.
 */
package com.telderix.mobile.hke;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.adapter.HistoricPriceAdapter;
import app.ui.attrs.DataCallback;
import model.ApiResponse;
import model.Quote;
import task.FetchTask;

/**
 * Recent daily prices of the "stock" extra, newest first, from ChartHistory.loadDailyHistory
 * through FetchTask code "8". The "name" extra is the title.
 */
public class HistoricPriceActivity extends AppCompatActivity implements DataCallback {

    private HistoricPriceAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historic_price);

        Bundle extras = getIntent().getExtras();
        String stock = extras.getString("stock");
        String name = extras.getString("name");

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(name);
        // The subtitle is the resource label, a space, and the stock code.
        toolbar.setSubtitle(getString(R.string.title_recent_price) + " " + stock);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.hist_progress_bar);
        emptyText = findViewById(R.id.hist_text_empty);
        ListView listView = findViewById(R.id.hist_list_view);
        // While the adapter has no rows, the list shows emptyText in their place.
        listView.setEmptyView(emptyText);

        // Starts on an empty Quote, so the list is empty until onDataReceived.
        adapter = new HistoricPriceAdapter(this, new Quote());
        listView.setAdapter(adapter);

        // Runs once per creation; this screen offers no reload of its own.
        new FetchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "8", stock);
    }

    @Override
    public void onDataReceived(ApiResponse response) {
        // GONE rather than INVISIBLE, so the bar also gives up its space in the layout.
        progressBar.setVisibility(View.GONE);
        // Set only after the answer, so the no-data text never shows while loading.
        emptyText.setText(R.string.data_not_available);
        // The adapter builds its rows from the Quote carried in the answer, replacing the empty
        // one it started with.
        adapter.setQuote(response.stock);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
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
