/*
 * Shows news headlines either for one stock or, when a type other than "9" is passed, for a feed
 * picked from a toolbar dropdown. loadHeadlines cancels any running FetchTask and starts a new one
 * with the type, code and source. onDataReceived fills the adapter and hides the progress view,
 * and on the first visit with the dropdown shown it opens the dropdown once. setLoadingState works
 * only after onCreateOptionsMenu has stored the menu, so the loaded flag carries the state over
 * when data arrives first. Tapping a row opens its link.
 */
package com.telderix.mobile.hke;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import app.ui.attrs.DataCallback;

import app.adapter.HeadlineAdapter;

import com.google.android.gms.ads.AdRequest;

import model.ApiResponse;
import model.Headline;
import model.Quote;

import task.FetchTask;

public class HeadlineActivity extends AppCompatActivity implements DataCallback {

    private Quote info;
    private HeadlineAdapter newsAdapter;
    /**
     * stockCode starts as the intent's stock code. In dropdown mode it is replaced by the chosen
     * option's feedUrls entry before each load.
     */
    private String stockCode, stockName, type, source, feedUrls[], optionNames[];
    private Spinner dropdown;
    private FirebaseAnalytics analytics;
    private boolean loaded = false;
    private MenuItem refreshItem;
    private Menu menu;
    private TextView emptyView;
    /**
     * Only the latest fetch is kept, so the next load can cancel it.
     */
    private FetchTask fetchTask;

    /**
     * Every load shows the progress view. The result arrives in onDataReceived, which hides it
     * again.
     */
    private void loadHeadlines() {
        setLoadingState(true);
        // A fetch still running for the previous source is cancelled, so its answer never shows.
        if (fetchTask != null) {
            fetchTask.cancel(false);
        }
        fetchTask = new FetchTask(HeadlineActivity.this);
        // Arguments go in the order type, code, source; source is null when the intent has none.
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type, stockCode, source);
    }

    @Override
    public void onDataReceived(ApiResponse response) {
        loaded = true;

        List<Headline> headlines = response.stock.news;
        // Set only after a response, so an empty list reads as "no headlines" rather than as still
        // loading.
        emptyView.setText("No headlines found.");
        newsAdapter.setHeadlines(headlines);
        setLoadingState(false);

        if (dropdown.getVisibility() == View.VISIBLE) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HeadlineActivity.this);

            // The key defaults to true, so the first result with the dropdown visible opens it
            // once to point it out. Writing false stops this on later loads and later visits.
            if (prefs.getBoolean("headline_dropdown_learned", true)) {
                dropdown.performClick();
                prefs.edit().putBoolean("headline_dropdown_learned", false).apply();
            }
        }
    }

    public void setLoadingState(boolean loading) {
        // With no menu yet there is nothing to change; onCreateOptionsMenu applies the state later
        // from the loaded flag.
        if (menu == null) return;

        MenuItem item = menu.findItem(R.id.action_refresh);
        if (item != null) {
            if (loading) {
                item.setVisible(true);
                item.setActionView(R.layout.actionbar_indeterminate_progress);
            } else {
                item.setActionView(null);
                item.setVisible(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_headline);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        analytics = FirebaseAnalytics.getInstance(this);

        Bundle extras = getIntent().getExtras();
        stockCode = extras.getString("stock");
        stockName = extras.getString("name");
        // A missing type defaults to "9", the single-stock mode with no dropdown.
        type = extras.getString("type") == null ? "9" : extras.getString("type");
        source = extras.getString("source");

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(stockName);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        feedUrls = getResources().getStringArray(R.array.news_dropdown_code);
        optionNames = getResources().getStringArray(R.array.news_dropdown_options);
        dropdown = findViewById(R.id.toolbar_spinner);

        if (type.equals("9")) {
            dropdown.setVisibility(View.GONE);
            // In this mode the fetch starts straight from onCreate; in dropdown mode only the
            // spinner listener starts it.
            loadHeadlines();
        } else {
            ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getSupportActionBar().getThemedContext(),
                    R.array.news_dropdown_options, android.R.layout.simple_spinner_dropdown_item);
            spinnerAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
            dropdown.setAdapter(spinnerAdapter);
            // Starting at index 1 needs at least two options. feedUrls and optionNames are
            // indexed by the same position, so the two arrays must line up.
            dropdown.setSelection(1);
            // Each pick logs the option name, swaps in that option's feed code and reloads, and
            // loadHeadlines cancels the previous request.
            dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "general_news");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, optionNames[position]);
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                    stockCode = feedUrls[position];
                    loadHeadlines();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        /*
         * Create a new AnimationSet to hold the various animations
         */
        AnimationSet animSet = new AnimationSet(true);
        // Each row fades in over 500 ms while sliding down over 100 ms from one row height above
        // its place.
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        animSet.addAnimation(animation);

        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(100);
        animSet.addAnimation(animation);

        // The 0.5 delay starts each row's animation half an animation length after the previous
        // row's.
        LayoutAnimationController controller = new LayoutAnimationController(animSet, 0.5f);

        emptyView = findViewById(R.id.headline_empty);
        ListView listView = findViewById(R.id.headline_list_view);
        listView.setEmptyView(emptyView);
        listView.setLayoutAnimation(controller);

        List<Headline> list = new ArrayList();
        this.info = new Quote();
        this.info.news = list;

        newsAdapter = new HeadlineAdapter(this, list);
        if ("yahoo".equalsIgnoreCase(source)) newsAdapter.setLinksClickable(false);
        listView.setAdapter(newsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ACTION_VIEW lets the system pick an app, such as a browser, to open the
                // headline's link.
                Headline headline = newsAdapter.getHeadline(position);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(headline.link));
                startActivity(intent);
            }
        });

        // loaded stays false until the first onDataReceived, whichever load was started above.
        loaded = false;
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

    @Override
    public boolean onCreateOptionsMenu(Menu _menu) {
        menu = _menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.company_info, menu);

        refreshItem = menu.findItem(R.id.action_refresh);
        // Data that came before the menu leaves the item hidden.
        setLoadingState(!loaded);
        return true;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {

    }
}
