/*
 * Shows the portfolio's holdings, totals and allocation, fetched with FetchTask code "4" on every
 * resume and from the refresh item. onDataReceived fills the holding list and the four total
 * lines, then rebuilds the allocation. It refills the allocation list that HoldingGraphAdapter
 * shares, and adds one coloured slice per listed holding to a weighted bar. Rows and slices are
 * added in the same loop pass, so the n-th graph row and the n-th slice share a colour. The add
 * item opens SearchActivity with search_type "A".
 */
package com.telderix.mobile.hke;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import app.adapter.HoldingAdapter;
import app.adapter.HoldingGraphAdapter;
import app.common.ColorPalette;
import app.common.FormatUtils;
import app.ui.attrs.DataCallback;
import model.ApiResponse;
import model.Holding;
import task.FetchTask;

/**
 * The portfolio: each holding valued at its quote (FetchTask "4", PortfolioQuotes.getHoldingsWithValue),
 * the totals, and the allocation of the market value by stock. A holding's row opens its trades;
 * the add item opens search in add mode. It reloads on every resume, so new trades show on return.
 */
public class HoldingActivity extends AppCompatActivity implements DataCallback {

    private HoldingAdapter adapter;
    private HoldingGraphAdapter graphAdapter;
    /**
     * This same list object is handed to HoldingGraphAdapter. It must be cleared and refilled in
     * place, never replaced, or the graph would keep showing the old rows.
     */
    private List<String> allocation = new ArrayList<>();
    private TextView totalValueText, totalCostText, totalGainText, dayChangeText, emptyText;
    private LinearLayout allocationBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holding);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(R.string.title_holding);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AdView adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());

        totalValueText = findViewById(R.id.holding_text_total_value);
        totalCostText = findViewById(R.id.holding_text_total_cost);
        totalGainText = findViewById(R.id.holding_text_total_gain);
        dayChangeText = findViewById(R.id.holding_text_day_change);
        emptyText = findViewById(R.id.holding_text_empty);
        allocationBar = findViewById(R.id.holding_allocation_bar);

        adapter = new HoldingAdapter(this, new ArrayList<Holding>());
        ((ListView) findViewById(R.id.holding_list_view)).setAdapter(adapter);
        graphAdapter = new HoldingGraphAdapter(this, allocation);
        ((ListView) findViewById(R.id.holding_graph_list_view)).setAdapter(graphAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, which makes the first load; coming back from
        // the trade screens loads fresh values.
        loadHoldings();
    }

    private void loadHoldings() {
        // "N": stocks whose shares were all sold are left out
        new FetchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "4", "N");
    }

    @Override
    public void onDataReceived(ApiResponse response) {
        // A missing holdings list counts as empty, so the adapter, the no-holding text and the
        // allocation loop still run.
        List<Holding> holdings = response.holdings != null ? response.holdings : new ArrayList<Holding>();
        adapter.setHoldings(holdings);
        emptyText.setText(holdings.isEmpty() ? getString(R.string.no_holding) : "");
        // The text shows only when there are no holdings and is taken out of the layout otherwise.
        emptyText.setVisibility(holdings.isEmpty() ? View.VISIBLE : View.GONE);

        totalValueText.setText(FormatUtils.groupedFormat.format(response.totalValue));
        totalCostText.setText(FormatUtils.groupedFormat.format(response.totalCost));
        // Gain and day change each print as the amount followed by its ratio in brackets, using
        // FormatUtils' shared formats.
        totalGainText.setText(FormatUtils.groupedFormat.format(response.totalGain)
                + "(" + FormatUtils.percentFormat.format(response.gainRatio) + ")");
        dayChangeText.setText(FormatUtils.groupedFormat.format(response.totalDayChange)
                + "(" + FormatUtils.percentFormat.format(response.dayChangeRatio) + ")");

        // Allocation rows "colorIndex|stockCode|amount|percentage" and a bar of the same colours.
        allocation.clear();
        allocationBar.removeAllViews();
        for (Holding h : holdings) {
            // Skipping zero or negative values keeps every slice weight positive and keeps the
            // percentage from dividing by a zero total.
            if (h.marketValue <= 0 || response.totalValue <= 0) continue;
            // Based on the number of rows added so far rather than the holding's position, so
            // skipped holdings leave no gap in the colours. The index wraps: with a palette of
            // five, the sixth row uses colour 0 again.
            int colorIndex = allocation.size() % ColorPalette.colors.length;
            allocation.add(colorIndex + "|" + h.stockCode + "|" + FormatUtils.groupedFormat.format(h.marketValue)
                    + "|" + String.format("%.1f", h.marketValue * 100 / response.totalValue));
            View slice = new View(this);
            slice.setBackgroundColor(Color.parseColor(ColorPalette.colors[colorIndex]));
            // Width 0 with the market value as the weight splits the bar by value: holdings worth
            // 2500 and 7500 take a quarter and three quarters.
            allocationBar.addView(slice, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float) h.marketValue));
        }
        // Needed because the list was changed in place, behind the adapter's back.
        graphAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.holding, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add_trx) {
            Intent intent = new Intent(this, SearchActivity.class);
            // search in add mode: the chosen stock opens the add-trade screen
            intent.putExtra("search_type", "A");
            startActivity(intent);
            return true;
        } else if (id == R.id.action_refresh) {
            // Same load as on resume; totals and allocation are rebuilt from the new answer.
            loadHoldings();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
