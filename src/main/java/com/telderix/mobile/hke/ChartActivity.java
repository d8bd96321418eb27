/*
 * Shows one stock's chart image and loads it again each time the dropdown selection changes.
 * onItemSelected shows the progress bar and starts a FetchTask with the code "7", the stock and
 * the selected position. The task answers through onBitmapLoaded, which hides the bar and then
 * shows either the new image or a toast. The stock is read once in onCreate and kept in a field,
 * so every later selection can send it again.
 */
package com.telderix.mobile.hke;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ui.attrs.DataCallback;
import model.ApiResponse;
import task.FetchTask;

/**
 * Full chart image of the "stock" extra ("code" is the title). The dropdown picks the chart by
 * its position in chart_dropdown_code; FetchTask code "7" loads it from YahooCharts.
 */
public class ChartActivity extends AppCompatActivity implements DataCallback, AdapterView.OnItemSelectedListener {

    /**
     * Read from the extras in onCreate and sent with every chart request.
     */
    private String stock;
    private ImageView chartImage;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);

        Bundle extras = getIntent().getExtras();
        stock = extras.getString("stock");
        String code = extras.getString("code");

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(code);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        chartImage = findViewById(R.id.chart_image);
        progressBar = findViewById(R.id.chart_progress_bar);

        // The spinner reports its first selection once laid out, which loads the first chart.
        Spinner spinner = findViewById(R.id.chart_spinner);
        spinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        progressBar.setVisibility(View.VISIBLE);
        // The task takes only strings, so the position is sent as text: the third dropdown entry
        // (position 2) sends "2". THREAD_POOL_EXECUTOR lets this task run beside others instead of
        // waiting behind them on AsyncTask's default serial executor.
        new FetchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "7", stock, position + "");
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        progressBar.setVisibility(View.INVISIBLE);
        // A failed load gives null and keeps the previous chart.
        if (bitmap != null) {
            chartImage.setImageBitmap(bitmap);
        } else {
            Toast.makeText(this, R.string.data_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chart requests answer through onBitmapLoaded. If an answer comes through this path instead,
     * the progress bar is still hidden.
     */
    @Override
    public void onDataReceived(ApiResponse response) {
        progressBar.setVisibility(View.INVISIBLE);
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
