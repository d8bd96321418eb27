/*
 * Loads a stock's profile with FetchTask code "12" once the screen is created. onDataReceived then
 * fills the summary and the website from the answer. The refresh item in the toolbar serves here
 * only as a progress indicator. The menu and the answer can arrive in either order, so the loaded
 * flag and the refreshItem field together decide when the item's spinner is removed. Each creation
 * also logs a select_content analytics event.
 */
package com.telderix.mobile.hke;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.ui.attrs.DataCallback;

import model.ApiResponse;
import model.Quote;

import task.FetchTask;

/**
 * Shows a stock's business summary and website from its profile. The website opens in
 * WebContentActivity.
 */
public class CompanyInfoActivity extends AppCompatActivity implements DataCallback {

    /**
     * True once onDataReceived has run; onCreateOptionsMenu reads it to choose between showing the
     * spinner and hiding the item.
     */
    private boolean loaded = false;
    /**
     * Null until the menu is inflated, which may happen only after the answer has arrived.
     */
    private MenuItem refreshItem;
    private TextView summaryText, websiteText;
    /**
     * Kept apart from the text view, so the click handler opens the profile's value rather than
     * whatever the view displays.
     */
    private String website;
    private FirebaseAnalytics analytics;

    @Override
    public void onDataReceived(ApiResponse response) {
        loaded = true;

        Quote info = response.stock;
        summaryText.setText(info.summary);
        website = info.website;
        websiteText.setText(website);

        if (refreshItem != null) {
            // The menu was built before the answer came, so the spinner it shows is removed here
            // and the item hidden.
            refreshItem.setActionView(null);
            refreshItem.setVisible(false);
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_info);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        analytics = FirebaseAnalytics.getInstance(this);

        Bundle extras = getIntent().getExtras();
        String stock = extras.getString("stock"), name = extras.getString("name");

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        summaryText = findViewById(R.id.company_info_summary);
        websiteText = findViewById(R.id.company_info_website);
        websiteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile may have no website; then there is nothing to open.
                if (website == null || website.isEmpty()) return;
                Intent intent = new Intent(CompanyInfoActivity.this, WebContentActivity.class);
                intent.putExtra("type", "website");
                intent.putExtra("url", website);
                startActivity(intent);
            }
        });

        // Cleared just before the request starts, so a menu built while the request runs shows the
        // spinner.
        loaded = false;
        new FetchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "12", stock);

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "stock_info");
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "company_info");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.company_info, menu);

        refreshItem = menu.findItem(R.id.action_refresh);
        // Answer still pending: the indeterminate progress view replaces the icon until
        // onDataReceived removes it. Otherwise the answer is already in and the item is hidden at
        // once.
        if (!loaded) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        } else {
            refreshItem.setVisible(false);
        }
        return true;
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
