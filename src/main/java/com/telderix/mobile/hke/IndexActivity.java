/*
 * Lists world indices for the group chosen in the toolbar dropdown, with pull to refresh. Choosing
 * a group stores its code in group, blanks the empty text and calls loadIndices. loadIndices turns
 * on the swipe indicator and starts FetchTask code "29" with that code. onDataReceived then fills
 * the adapter from the answer's indices or quotes, depending on the group, and turns the indicator
 * off. Rows come from an anonymous ArrayAdapter that reuses recycled views and fills them through
 * bindRow.
 */
package com.telderix.mobile.hke;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import app.ui.attrs.DataCallback;
import model.ApiResponse;
import model.Quote;
import task.FetchTask;

/**
 * World indices (drawer item 5) of the group picked in the toolbar dropdown; index_dropdown_code
 * holds each group's StockSourceRouter.fetchByType code at the position of its label.
 */
public class IndexActivity extends AppCompatActivity implements DataCallback, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Read from resources in onCreate and indexed by dropdown position, so it needs a code for
     * each label in index_dropdown_options.
     */
    private String[] groupCodes;
    /**
     * The current group's code. It is read both when a request is sent and when the answer's list
     * is chosen.
     */
    private String group;
    private ArrayAdapter<Quote> adapter;
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyView;

    private void loadIndices() {
        swipeRefresh.setRefreshing(true);
        // Pull to refresh calls this too, so it reloads the group currently chosen.
        new FetchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "29", group);
    }

    @Override
    public void onDataReceived(ApiResponse response) {
        // The scraped table ("c") comes in indices, the Yahoo groups in quotes.
        List<Quote> list = "c".equals(group) ? response.indices : response.quotes;
        // Clearing first means a null list leaves the screen empty instead of showing the previous
        // group's rows.
        adapter.clear();
        if (list != null) {
            adapter.addAll(list);
        }
        // As in the dropdown handler, the message comes back only once an answer has arrived.
        emptyView.setText(R.string.index_empty);
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
    }

    @Override
    public void onRefresh() {
        loadIndices();
    }

    /** Name and region (or symbol), price, and change with its percentage coloured by direction. */
    private View bindRow(Quote q, View row) {
        ((TextView) row.findViewById(R.id.index_item_name)).setText(q.name);
        ((TextView) row.findViewById(R.id.index_item_region)).setText(q.region != null ? q.region : q.symbol);
        ((TextView) row.findViewById(R.id.index_item_price)).setText(q.price);
        // Adds a percent sign only when it is missing: "1.25" becomes "1.25%", "1.25%" stays as it
        // is, and null gives an empty string.
        String percent = q.changePercent == null ? "" : q.changePercent.endsWith("%") ? q.changePercent : q.changePercent + "%";
        TextView change = row.findViewById(R.id.index_item_change);
        change.setText(q.change + " (" + percent + ")");
        int color = R.color.price_orange;
        // A change that cannot be parsed, including a null one, ends in the catch and keeps the
        // orange default.
        try {
            // Thousands separators are stripped before parsing. "-1,234.5" parses to -1234.5 and
            // turns red, "+12" to 12 and turns green, and 0 stays orange.
            double d = Double.parseDouble(q.change.replace(",", ""));
            color = d > 0 ? R.color.price_green : d < 0 ? R.color.price_red : color;
        } catch (Exception e) {
            // no change
        }
        change.setTextColor(ContextCompat.getColor(this, color));
        return row;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        emptyView = findViewById(R.id.index_empty);
        ListView listView = findViewById(R.id.index_list_view);
        listView.setEmptyView(emptyView);
        adapter = new ArrayAdapter<Quote>(this, R.layout.index_item, new ArrayList<Quote>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when the list passes one in; index_item is inflated only
                // when there is none.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.index_item, parent, false);
                return bindRow(getItem(position), row);
            }
        };
        listView.setAdapter(adapter);

        swipeRefresh = findViewById(R.id.index_swipe_container);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark, android.R.color.holo_blue_dark, android.R.color.holo_red_dark);
        swipeRefresh.setOnRefreshListener(this);

        groupCodes = getResources().getStringArray(R.array.index_dropdown_code);
        // Set before any selection, so a pull that comes before the spinner's first callback still
        // asks for the first group.
        group = groupCodes[0];
        // The action bar's themed context gives the dropdown labels the toolbar's theme.
        ArrayAdapter<CharSequence> groups = ArrayAdapter.createFromResource(actionBar.getThemedContext(),
                R.array.index_dropdown_options, android.R.layout.simple_spinner_dropdown_item);
        groups.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        Spinner spinner = findViewById(R.id.toolbar_spinner);
        spinner.setAdapter(groups);
        // The spinner reports its first selection once laid out, and that makes the first load.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                group = groupCodes[position];
                // Blanked so the previous group's no-indices message does not show while the new
                // group loads.
                emptyView.setText("");
                loadIndices();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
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
