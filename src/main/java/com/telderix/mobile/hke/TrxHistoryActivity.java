/*
 * Shows one holding's trades and its summary figures, first from the intent extras and then from a
 * fetched response. onResume calls loadTrxHistory, which clears loaded and starts a FetchTask; the
 * task reports back through onDataReceived, which fills the list and summary and hides the refresh
 * spinner. Swiping a row right deletes the trade from TradeHistoryStore and from trxItems, and
 * keeps it in removedTrx and removedPosition. The snackbar's undo action routes to this activity's
 * onClick, which re-inserts that trade. initSummaryViews must run in onCreate before any response
 * arrives, because onDataReceived writes to the views it binds.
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

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import app.adapter.TrxAdapter;
import app.ui.attrs.DataCallback;
import app.common.DividerItemDecoration;
import app.common.FormatUtils;
import model.ApiResponse;
import model.Holding;
import model.Trade;
import task.FetchTask;
import storage.TradeHistoryStore;

public class TrxHistoryActivity extends androidx.appcompat.app.AppCompatActivity implements DataCallback, View.OnClickListener {

    /**
     * Handed to the adapter in onCreate, then replaced by the holding's trades in onDataReceived,
     * which also passes it to adapter.setItems. onSwiped removes entries from it by adapter
     * position.
     */
    private List<Trade> trxItems;
    private TrxAdapter adapter;
    private RecyclerView recyclerView;
    private FloatingActionButton addButton;
    private MenuItem refreshItem;
    /**
     * This is false while a fetch started by loadTrxHistory is outstanding and true once
     * onDataReceived has run. onCreateOptionsMenu reads it to pick between the progress spinner
     * and a hidden refresh item.
     */
    private boolean loaded = true;
    /**
     * These are filled from intent extras in onCreate. initSummaryViews shows them until the first
     * fetch replaces them.
     */
    private String stockNumber = "";
    private String stockCode = "";
    private String onHandQuantity = "";
    private String averagePrice = "";
    private String investedValue = "";
    private String realizedGainLoss = "";
    private String totalDividend = "";
    private TextView costText;
    private TextView averagePriceText;
    private TextView quantityText;
    private TextView realizedGainLossText;
    private TextView stockCodeText;
    private TextView dividendAmountText;
    /**
     * Only the latest swipe is kept. A second swipe before undo overwrites both fields, so undo
     * restores just the most recent trade.
     */
    private Trade removedTrx;
    private int removedPosition;
    private static final String TAG = TrxHistoryActivity.class.getName();
    private FirebaseAnalytics analytics;

    /**
     * Opens a store for each call and closes it after the single delete, so no connection outlives
     * the call.
     */
    private void deleteTrxById(Long id) {
        TradeHistoryStore historyStore = new TradeHistoryStore(MyApplication.getAppContext());
        historyStore.open();
        historyStore.deleteTrade(id);
        historyStore.close();
    }

    /**
     * The id returned by the insert is written back into the trade. A later swipe of the restored
     * row then deletes the new row, not the old id.
     */
    private void restoreTrx(Trade item) {
        TradeHistoryStore historyStore = new TradeHistoryStore(MyApplication.getAppContext());
        historyStore.open();
        item.id = historyStore.insertTrade(item);
        historyStore.close();
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {

    }

    /**
     * Binds the summary views and shows the extras values as placeholders before the fetch
     * completes.
     */
    private void initSummaryViews() {
        costText = findViewById(R.id.trx_list_text_cost);
        averagePriceText = findViewById(R.id.trx_list_text_average_price);
        quantityText = findViewById(R.id.trx_list_text_quantity);
        realizedGainLossText = findViewById(R.id.trx_list_text_realized_gainloss);
        stockCodeText = findViewById(R.id.trx_list_text_stock_code);
        dividendAmountText = findViewById(R.id.trx_list_text_dividend_amount);
        costText.setText(investedValue);
        averagePriceText.setText(averagePrice);
        quantityText.setText(onHandQuantity);
        realizedGainLossText.setText(realizedGainLoss);
        stockCodeText.setText(stockCode);
        dividendAmountText.setText(totalDividend);
    }

    @Override
    public void onDataReceived(ApiResponse response) {
        loaded = true;
        // Four fields are blanked first, so an empty holdings list leaves them empty. The stock
        // code, the dividend text and the list keep what they showed before.
        costText.setText("");
        averagePriceText.setText("");
        quantityText.setText("");
        realizedGainLossText.setText("");
        if (response.holdings.size() > 0){
            // Only the first holding is used; any others in the response are ignored.
            Holding holding = response.holdings.get(0);
            trxItems = holding.trades;
            adapter.setItems(trxItems);
            costText.setText(FormatUtils.groupedFormat.format(holding.totalCost));
            averagePriceText.setText(FormatUtils.groupedFormat.format(holding.averageCost));
            quantityText.setText(FormatUtils.integerGroupFormat.format(holding.quantity));
            realizedGainLossText.setText(FormatUtils.groupedFormat.format(holding.realizedProfit));
            dividendAmountText.setText(FormatUtils.groupedFormat.format(holding.dividends));
            stockCodeText.setText(stockCode);
        }
        // refreshItem is still null if the menu has not been created yet. In that case
        // onCreateOptionsMenu later sees loaded as true and hides the item itself.
        if (refreshItem != null){
            refreshItem.setActionView(null);
            refreshItem.setVisible(false);
        }
    }

    /**
     * This runs on the thread-pool executor, so the fetch need not queue behind other AsyncTasks
     * on the default serial executor. The result comes back in onDataReceived.
     */
    public void loadTrxHistory(){
        loaded = false;
        // The two string arguments go to FetchTask as its parameters, with stockNumber identifying
        // the holding.
        new FetchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "6", stockNumber);
    }

    /**
     * This is the snackbar undo action. The store insert runs first so the trade has its new id
     * before it goes back into the adapter at its old position.
     */
    @Override
    public void onClick(View view) {
        restoreTrx(removedTrx);
        adapter.restoreItem(removedTrx, removedPosition);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trx_history);
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle b = getIntent().getExtras();
        // The keys must match the extras the caller set; a missing key yields a null string here.
        stockNumber = b.getString("stock");
        stockCode = b.getString("code");
        onHandQuantity = b.getString("on_hand");
        averagePrice = b.getString("avg_price");
        investedValue = b.getString("invested_value");
        realizedGainLoss = b.getString("realized_gainloss");
        totalDividend = b.getString("total_dividend");
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        addButton = findViewById(R.id.trx_list_fab_add);
        // Opens AddTrxActivity for this stock. When it returns, onResume reloads the history, so
        // the new trade shows up.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TrxHistoryActivity.this, AddTrxActivity.class);
                intent.putExtra("name", stockCode);
                intent.putExtra("number", stockNumber);
                startActivity(intent);
            }
        });
        initSummaryViews();
        trxItems = new ArrayList<>();
        adapter = new TrxAdapter(trxItems);
        recyclerView = findViewById(R.id.trx_list_list_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        // Only right swipes are handled, and onMove returns false, so rows cannot be dragged.
        androidx.recyclerview.widget.ItemTouchHelper.Callback itemTouchHelperCallback =
                new androidx.recyclerview.widget.ItemTouchHelper.SimpleCallback(0, androidx.recyclerview.widget.ItemTouchHelper.RIGHT) {
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        return false;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        //Remove swiped item from list and notify the RecyclerView
                        int position = viewHolder.getAdapterPosition();
                        // The item is read before the list removal shifts positions. The store
                        // delete runs before the in-memory removal.
                        removedTrx = adapter.getItem(position);
                        removedPosition = position;
                        deleteTrxById(removedTrx.id);
                        trxItems.remove(position);
                        recyclerView.getAdapter().notifyItemRemoved(position);
                        // The action listener is this activity, so tapping undo calls onClick.
                        Snackbar snackbar = Snackbar
                                .make(findViewById(R.id.trx_hist_container), R.string.undo_delete, Snackbar.LENGTH_LONG)
                                .setAction(R.string.undo_action, TrxHistoryActivity.this);
                        snackbar.show();
                    }
                };
        androidx.recyclerview.widget.ItemTouchHelper itemTouchHelper = new androidx.recyclerview.widget.ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "trx_history");
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.trx_history, menu);
        // Kept so onDataReceived can clear the spinner when a fetch finishes.
        refreshItem = menu.findItem(R.id.action_refresh);
        // A fetch is still running, so the refresh item shows progress until onDataReceived
        // clears it.
        if (!loaded) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }else{
            refreshItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // This branch does not return true, so it also falls through to the superclass handler.
        if (id == R.id.action_view_quote) {
            Intent intent = new Intent(TrxHistoryActivity.this, QuoteDetailActivity.class);
            intent.putExtra("code", stockCode);
            intent.putExtra("number", stockNumber);
            startActivity(intent);
        }else if (id == android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs every time the screen becomes visible, after onCreate and after returning from
        // AddTrxActivity, so the list is refetched each time.
        loadTrxHistory();
    }
}
