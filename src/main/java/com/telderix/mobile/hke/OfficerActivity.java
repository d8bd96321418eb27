/*
 * Shows the officers of one stock in a list, taking the stock code and display name from the
 * Intent extras. If the shared ApiResponse in MyApplication already holds a non-empty officer
 * list, the adapter is built on it directly. Otherwise the adapter starts on an empty Quote and a
 * FetchTask is started, whose result comes back through onDataReceived. The dataLoaded flag ties
 * this to the options menu: the refresh item shows a progress view while loading and is hidden
 * once data is present, whether the menu is built before or after the data arrives.
 */
package com.telderix.mobile.hke;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import app.adapter.OfficerAdapter;

import app.ui.attrs.DataCallback;

import com.google.android.gms.ads.AdRequest;

import model.ApiResponse;
import model.Officer;
import model.Quote;

import task.FetchTask;

public class OfficerActivity extends AppCompatActivity
    implements DataCallback {

	private Quote stockInfo;

	/**
	 * Read by onCreateOptionsMenu to choose between showing the progress view and hiding the
	 * refresh item.
	 */
	private boolean dataLoaded = false;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onDataReceived checks it.
     */
    private MenuItem refreshItem;
    private OfficerAdapter officerAdapter;

	private TextView emptyText;
    private FirebaseAnalytics analytics;


	@Override
	public void onBitmapLoaded(Bitmap bitmap) {

	}


    /**
     * @see DataCallback#onDataReceived(ApiResponse)
     */
    @Override
    public void onDataReceived(ApiResponse response) {

        // Set only once a response arrives, so this wording appears after a fetch and not while
        // loading.
        emptyText.setText("Sorry, information not available.");

        dataLoaded = true;

        // response.stock must be non-null. A null officer list leaves the adapter on its current,
        // possibly empty, quote.
        Quote info = response.stock;
        if (info.officers != null) {
            officerAdapter.setQuote(info);
        }

        // When the menu already exists, the spinner is stopped here; otherwise dataLoaded, set
        // above, makes onCreateOptionsMenu hide the item.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
            refreshItem.setVisible(false);
        }
    }

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_officer);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        analytics = FirebaseAnalytics.getInstance(this);

		Bundle extras = getIntent().getExtras();
		String stock = extras.getString("stock"), name = extras.getString("name");

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(name);

		// Set for action bar
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		emptyText = findViewById(R.id.officers_text_empty);
		ListView listViewOfficer = findViewById(R.id.officers_list_view);
		listViewOfficer.setEmptyView(emptyText);

		ApiResponse appData = MyApplication.getAppData();
		// appData.stock must be non-null, since its officers field is read next.
		stockInfo = appData.stock;

		if (stockInfo.officers != null && stockInfo.officers.size() > 0) {

            dataLoaded = true;

            officerAdapter = new OfficerAdapter(this, appData.stock);
            listViewOfficer.setAdapter(officerAdapter);

		} else {

            dataLoaded = false;

            List<Officer> officers = new ArrayList<>();
            // The adapter starts on an empty list, so the screen renders while FetchTask loads.
            // Results arrive through onDataReceived.
            stockInfo = new Quote();
            stockInfo.officers = officers;

            officerAdapter = new OfficerAdapter(this, stockInfo);
            // FetchTask then runs on the thread pool executor, so it does not queue behind other
            // AsyncTasks on the default serial executor.
            listViewOfficer.setAdapter(officerAdapter);

        	// Load the officer info in the background
            new FetchTask(this)
            	.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
            			, new String[]{"12", stock});
	    }

        Bundle params = new Bundle();
        params.putString("content_type", "stock_info");
        params.putString("item_id", "officer");
        analytics.logEvent("select_content", params);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.company_info, menu);

		refreshItem = menu.findItem(R.id.action_refresh);
		// While loading, the refresh item's action view becomes an indeterminate progress layout
		// until onDataReceived clears it.
		if (!dataLoaded) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        } else {

            if (refreshItem != null) {
                refreshItem.setActionView(null);
                refreshItem.setVisible(false);
            }
        }
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
