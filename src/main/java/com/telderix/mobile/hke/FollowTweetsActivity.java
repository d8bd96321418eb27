/*
 * Lists the tweets of the account chosen in the toolbar spinner, using the Twitter kit's
 * UserTimeline. Each selection logs an analytics event and calls loadTweets, which builds a new
 * timeline and TweetAdapter, makes it the list's adapter and requests the first page. That page is
 * then copied into the same adapter. Pull-to-refresh asks the current adapter to reload and hands
 * it the new page. The swipe layout's spinner runs from each request until its callback stops it.
 */
package com.telderix.mobile.hke;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.twitter.sdk.android.tweetui.TimelineResult;
import com.twitter.sdk.android.tweetui.UserTimeline;

import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

import app.adapter.TweetAdapter;

import com.google.android.gms.ads.AdRequest;

/**
 * Lists the tweets of one account picked in the toolbar spinner. The screenNames and options arrays are
 * paired by index.
 */
public class FollowTweetsActivity extends AppCompatActivity {

    private SwipeRefreshLayout swipeContainer;
    private ListView tweetsListView;
    private TweetAdapter tweetsAdapter;
    private UserTimeline timeline;
    /**
     * Filled from R.array.twitter_code and R.array.twitter_option in onCreate. Spinner positions
     * index both arrays, and the spinner itself is built from twitter_option, so all three must
     * have the same length and order.
     */
    private String[] screenNames, options;
    Spinner accountSpinner = null;
    private FirebaseAnalytics analytics;
    private TextView emptyView;
    /**
     * Cleared by the first failed load and never set back, so only one retry happens in the
     * activity's life, not one per account.
     */
    private boolean firstLoad = true;

    /**
     * Each call replaces timeline and tweetsAdapter, so a later refresh works on the most recently
     * chosen account.
     */
    private void loadTweets(final int index) {
        swipeContainer.setRefreshing(true);

        timeline = new UserTimeline.Builder()
                .screenName(screenNames[index]).build();
        final TweetAdapter adapter = new TweetAdapter(this, timeline);
        tweetsAdapter = adapter;
        tweetsListView.setAdapter(tweetsAdapter);

        timeline.next(null, new Callback<TimelineResult<Tweet>>() {
            @Override
            public void success(Result<TimelineResult<Tweet>> result) {
                // The "No Tweet" text appears only after an answer, so during a load the empty
                // view stays blank.
                emptyView.setText("No Tweet");

                final List<Tweet> tweets = new ArrayList<>();

                // A null result leaves the adapter untouched but still stops the refresh spinner.
                if (result != null) {
                    for (Tweet t : result.data.items){
                        tweets.add(t);
                    }

                    // The adapter of this load: a late answer for an account no longer picked
                    // fills an adapter that is no longer shown.
                    adapter.setTweets(tweets);
                }

                swipeContainer.setRefreshing(false);
            }

            @Override
            public void failure(TwitterException exception) {
                // retry once before reporting the error
                if (firstLoad) {
                    firstLoad = false;
                    // The retry builds a fresh timeline and adapter for the same account and
                    // leaves the spinner running until that request answers.
                    loadTweets(index);
                } else {
                    swipeContainer.setRefreshing(false);
                    emptyView.setText("Unexpected error. Please try again.");
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_tweets);

        swipeContainer = findViewById(R.id.tweets_swipe_container);
        emptyView = findViewById(R.id.list_empty);

        tweetsListView = findViewById(R.id.tweets_list_view);
        // Starts blank so no empty message shows before the first answer.
        emptyView.setText("");
        tweetsListView.setEmptyView(emptyView);

        swipeContainer.setColorSchemeResources(android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark, android.R.color.holo_blue_dark, android.R.color.holo_red_dark);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        analytics = FirebaseAnalytics.getInstance(this);

        screenNames = getResources().getStringArray(R.array.twitter_code);
        options = getResources().getStringArray(R.array.twitter_option);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);

        // The action bar's themed context styles the spinner text to match the toolbar.
        ArrayAdapter<CharSequence> accountAdapter = ArrayAdapter.createFromResource(getSupportActionBar().getThemedContext(),
                R.array.twitter_option, android.R.layout.simple_spinner_dropdown_item);
        accountAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);

        Callback<TimelineResult<Tweet>> cb = new Callback<TimelineResult<Tweet>>() {
            @Override
            public void success(Result<TimelineResult<Tweet>> result) {
                swipeContainer.setRefreshing(false);
            }

            @Override
            public void failure(TwitterException exception) {
                swipeContainer.setRefreshing(false);
                Toast.makeText(FollowTweetsActivity.this, "Error", Toast.LENGTH_LONG).show();
            }
        };

        accountSpinner = findViewById(R.id.toolbar_spinner);
        accountSpinner.setAdapter(accountAdapter); // Link spinner selection to adapter.
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "general_news");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, options[position]);
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                // Clears the previous account's empty message while the new account loads.
                emptyView.setText("");
                // onCreate never calls loadTweets, so every load, the first included, starts from
                // this listener.
                loadTweets(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeContainer.setRefreshing(true);

                // Refreshes whichever adapter the last selection made, so the reload is for the
                // account on screen.
                tweetsAdapter.refresh(new Callback<TimelineResult<Tweet>>() {
                    @Override
                    public void success(Result<TimelineResult<Tweet>> result) {
                        // TweetAdapter lists its own copy, so the reloaded page is handed to it.
                        tweetsAdapter.setTweets(result.data.items);
                        swipeContainer.setRefreshing(false);
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        // A failed refresh keeps the tweets already shown and only stops the
                        // spinner.
                        swipeContainer.setRefreshing(false);
                    }
                });
            }
        });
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
}
