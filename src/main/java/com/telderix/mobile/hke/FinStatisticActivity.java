/*
 * Shows a stock's financial statements in three swipeable tabs whose pages are keyed "V", "F" and
 * "T". onCreate first takes the statistics map held in the application's shared stock data. If
 * that map is empty it starts a FetchTask of type "14", and onDataReceived later swaps in the
 * fetched map and refreshes the visible tab. Each SectionFragment builds its list from the static
 * map when its view is made, and reloadIfEmpty refills a page that was built before data existed.
 * The loaded flag tells onCreateOptionsMenu whether to show the progress view or hide the refresh
 * item.
 */
package com.telderix.mobile.hke;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.ui.attrs.DataCallback;

import app.adapter.FinStatAdapter;

import com.google.android.gms.ads.AdRequest;

import model.ApiResponse;
import model.FinancialStatement;

import task.FetchTask;

/**
 * Three tabs, each a SectionFragment. Each fragment reads its list from the static sections map,
 * keyed by the tab's entry in sectionKeys.
 */
public class FinStatisticActivity extends AppCompatActivity implements DataCallback {

    /**
     * Read by the tab listener and by refreshCurrentSection to find which page is showing.
     */
    ViewPager viewPager;

    private boolean loaded = false;
    private FirebaseAnalytics analytics;
    private MenuItem refreshItem;

    /**
     * Static so the static nested SectionFragment can read it without a reference to the activity.
     * onCreate and onDataReceived reassign it rather than filling it in place.
     */
    static Map<String, List<FinancialStatement>> sections = new HashMap<>();

    public static class SectionFragment extends Fragment {
        private static final String TAG = SectionFragment.class.getName();
        private String sectionKey;
        private FinStatAdapter adapter;
        private TextView emptyView;

        public SectionFragment() {
        }

        /**
         * The key goes into the arguments rather than a field so it survives when the system
         * recreates the fragment through the empty constructor.
         */
        public static SectionFragment newInstance(String sectionKey) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putString("section_number", sectionKey);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_fin_statistic, container, false);
            // The key is the sectionKeys entry passed by getItem. It must match a key in the statements
            // map or the page stays empty.
            sectionKey = getArguments().getString("section_number");

            List<FinancialStatement> list = sections.get(sectionKey);
            // A key missing from the map gives an empty list, so the page shows its empty view
            // instead of failing.
            if (list == null) {
                list = new ArrayList<>();
            }

            adapter = new FinStatAdapter(getActivity(), list);
            emptyView = rootView.findViewById(R.id.fin_stat_text_empty);

            ListView listView = rootView.findViewById(R.id.fin_stat_list_view);
            listView.setAdapter(adapter);
            listView.setEmptyView(emptyView);

            return rootView;
        }

        /**
         * Called on the visible page after data arrives or a tab is picked. A page that already
         * has rows is left alone. An empty one is handed the map's current list for its key, which
         * is null when the key is absent.
         */
        public void reloadIfEmpty() {
            // Set on every call; the text only shows while the list is empty.
            emptyView.setText("Information not available.");

            if (adapter != null && adapter.getCount() == 0) {
                adapter.setStatements(sections.get(sectionKey));
            }
        }
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Tab order: position i uses sectionKeys[i] as the map key, and the three cases in
         * getPageTitle must stay in step with it.
         */
        private String[] sectionKeys = {"V", "F", "T"};

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return sectionKeys.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.title_fin_section1).toUpperCase(l);
                case 1:
                    return getString(R.string.title_fin_section2).toUpperCase(l);
                case 2:
                    return getString(R.string.title_fin_section3).toUpperCase(l);
            }
            // Any position past the third gets no title.
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the fragment manager holds no page for the
            // position, so each page is built once and then reused.
            return SectionFragment.newInstance(sectionKeys[position]);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fin_statistic);

        Bundle extras = getIntent().getExtras();
        String code = extras.getString("stock");
        String name = extras.getString("name");

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // load ad
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        analytics = FirebaseAnalytics.getInstance(this);

        // Setup section fragment
        viewPager = findViewById(R.id.fin_stat_viewpager);
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));

        TabLayout tabLayout = findViewById(R.id.fin_stat_sliding_tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabTextColors(Color.LTGRAY, Color.WHITE);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.primaryColor_500));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                refreshCurrentSection();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

        // An empty statistics map in the shared data starts a fetch; otherwise the held map is
        // used as it is.
        sections = MyApplication.getAppData().stock.statistics;
        if (sections.size() == 0) {
            // No data yet: onCreateOptionsMenu shows the progress view
            // only in that case.
            loaded = false;
            new FetchTask(FinStatisticActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "14", code);
        } else {
            loaded = true;
            // If the pager has not yet added its first page, the lookup finds nothing and the page
            // reads the map itself in onCreateView.
            refreshCurrentSection();
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "stock_info");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "financial_ratio");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    private void refreshCurrentSection() {
        // FragmentPagerAdapter tags each page "android:switcher:" followed by the pager's view id,
        // a colon and the position, so this finds the visible tab's fragment without holding a
        // reference.
        Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.fin_stat_viewpager + ":" + viewPager.getCurrentItem());
        // Null when the page has not been created yet. The cast holds because getItem creates only
        // SectionFragment pages.
        if (f != null) {
            ((SectionFragment) f).reloadIfEmpty();
        }
    }

    @Override
    public void onDataReceived(ApiResponse response) {
        loaded = true;

        // A response with statistics replaces the static map. Only the current page is refreshed;
        // other pages read the map when created or selected.
        if (response.stock.statistics != null) {
            sections = response.stock.statistics;
            refreshCurrentSection();
        }

        // If the menu is not built yet, onCreateOptionsMenu runs later, sees loaded and hides the
        // item itself.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
            refreshItem.setVisible(false);
        }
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fin_statistic, menu);

        // The progress view shows only while the type "14" fetch started in onCreate has not
        // answered.
        refreshItem = menu.findItem(R.id.action_refresh);
        if (! loaded) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        } else if (refreshItem != null) {
            refreshItem.setActionView(null);
            refreshItem.setVisible(false);
        }

        return true;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {

    }
}
