/*
 * Shows one financial statement of a stock as two aligned tables: a frozen column of row labels
 * and a table of value cells. onCreate reads the stock code, name and statement type from the
 * extras. A selection on the period spinner calls loadStatement, which starts a FetchTask for that
 * type, code and period. onDataReceived keeps the answer in the static lastStatement and rebuilds
 * both tables through populateTables, where each row's position picks its style according to the
 * type "15", "16" or "17". The loaded flag and refreshItem are shared between the fetch path and
 * onCreateOptionsMenu, whichever runs first.
 */
package com.telderix.mobile.hke;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import model.ApiResponse;
import model.FinancialStatement;
import model.Quote;
import task.FetchTask;
import app.ui.attrs.DataCallback;

public class StatementActivity extends AppCompatActivity implements DataCallback {

    String stockCode;
    private String statementType;
    private TextView emptyText;
    private Spinner spinner;
    private MenuItem refreshItem;
    private FirebaseAnalytics mFirebaseAnalytics;
    private boolean loaded = false;
    /**
     * Static, so it holds the latest answer across all instances of this activity. Each
     * onDataReceived overwrites it, even with null.
     */
    static Quote lastStatement;
    private TableLayout frozenTable, contentTable;
    private FetchTask fetchTask;

    /**
     * Row numbers are 1-based positions in the statement's order. Rows 1, 2, 17 and 28 get the
     * header style, rows 8, 16, 21 and 38 get the negative colour, and all other rows keep the
     * default look. The same TextView is returned.
     */
    private TextView styleBalanceSheetRow(TextView currentTextView, int rowIndex){
        switch (rowIndex)
        {
            case 1:
            case 2:
            case 17:
            case 28:
                return applyHeaderStyle(currentTextView);

            case 8:
            case 21:
            case 38:
            case 16:
                return applyNegativeColor(currentTextView);
        }

        return currentTextView;
    }

    /**
     * For the cash flow, rows 1, 3, 11 and 16 are headers and rows 2, 10, 15, 21 and 23 get the
     * negative colour.
     */
    private TextView styleCashFlowRow(TextView currentTextView, int rowIndex){
        switch (rowIndex)
        {
            case 1:
            case 3:
            case 11:
            case 16:
                return applyHeaderStyle(currentTextView);

            case 21:
            case 10:
            case 15:
            case 2:
            case 23:
                return applyNegativeColor(currentTextView);
        }

        return currentTextView;
    }

    /**
     * Only row 1's value cells get an accent colour, bold text and size 21. The caller sets size
     * 13 right after this, so only the colour and bold remain.
     */
    private TextView styleHeaderCell(TextView currentTextView, int rowIndex){
        if(rowIndex == 1){
            currentTextView.setTextSize(21);
            currentTextView.setTextColor(Color.parseColor("#40ADC4"));
            currentTextView.setTypeface(null, Typeface.BOLD);
        }

        return currentTextView;
    }

    private TextView applyNegativeColor(TextView textView){
        textView.setTextColor(Color.parseColor("#9D3417"));
        return textView;
    }

    private TextView applyHeaderStyle(TextView textView){
        textView.setTextSize(15);
        textView.setTextColor(Color.parseColor("#616161"));
        textView.setTypeface(null, Typeface.BOLD);
        return textView;
    }

    /**
     * For the income statement, rows 1, 5, 12, 20 and 25 are headers and rows 4, 11, 19, 26 and 28
     * get the negative colour.
     */
    private TextView styleIncomeRow(TextView currentTextView, int rowIndex){
        switch (rowIndex)
        {
            case 1:
            case 5:
            case 12:
            case 20:
            case 25:
                return applyHeaderStyle(currentTextView);
            case 28:
            case 4:
            case 11:
            case 19:
            case 26:
                return applyNegativeColor(currentTextView);
        }

        return currentTextView;
    }

    /**
     * Any type other than "15", "16" or "17", null included, leaves the label unstyled.
     */
    private TextView styleRowByType(TextView currentTextView, int rowIndex, String statementTypeValue){
        if("15".equals(statementTypeValue)){
            return styleIncomeRow(currentTextView, rowIndex);
        }else if("16".equals(statementTypeValue)){
            return styleBalanceSheetRow(currentTextView, rowIndex);
        }else if("17".equals(statementTypeValue)){
            return styleCashFlowRow(currentTextView, rowIndex);
        }
        return currentTextView;
    }

    private String formatValue(String value){
        return value;
    }

    /**
     * Any type other than "15" or "16", null included, yields "Cash flow". The title is used only
     * as the analytics item id.
     */
    private String getStatementTitle(String statementTypeValue){
        if("15".equals(statementTypeValue)){
            return "Income statement";
        }else if("16".equals(statementTypeValue)){
            return "Balance sheet";
        }else{
            return "Cash flow";
        }
    }

    private String formatLabel(String label, String statementTypeValue, int rowIndex){
        return label;
    }

    /**
     * LinkedHashMap keeps the order of the list, so the row numbers used for styling follow that
     * order. A repeated name keeps its first position but takes the later value. For example,
     * entries A=1, B=2, A=3 give rows A=3, B=2.
     */
    private Map<String, String> buildRowMap(List<FinancialStatement> statements){
        Map<String, String> rows = new LinkedHashMap<>();


        for (FinancialStatement element : statements) {
            rows.put( element.name, element.value);
        }

        return rows;
    }

    /**
     * Each map entry adds one label row to the frozen table and one row of value cells to the
     * content table. currentRow starts at 1 for the first entry and selects that row's style.
     */
    private void populateTables(Quote statement){

        int currentRow = 0;
        // Header labels are larger than the values beside them, so both tables' rows share one
        // minimum height, and a label keeps to one line.
        int rowHeight = getResources().getDimensionPixelSize(R.dimen.statement_row_height);

        Map<String, String> rows = buildRowMap(statement.statements);

        for (Map.Entry<String, String> entry : rows.entrySet()) {
            currentRow +=1;

            TableRow row = new TableRow(this);
            TextView textView = new TextView(this);
            textView.setTextSize(13);
            textView.setTextColor(Color.parseColor("#6B6E6E"));
            textView.setText(formatLabel(entry.getKey(), statementType, currentRow));
            textView = styleRowByType(textView, currentRow, statementType);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            // Both rows of an entry share one minimum height, which keeps the two tables lined up
            // row by row.
            row.setMinimumHeight(rowHeight);
            row.addView(textView);

            frozenTable.addView(row);

            row = new TableRow(this);
            row.setMinimumHeight(rowHeight);
            // The limit of -1 keeps trailing empty fields. For example, "5|7|" gives three cells
            // "5", "7" and "" instead of two.
            String[] contents = entry.getValue().split("\\|", -1);

            for (int i = 0; i < contents.length; i++) {
                textView = new TextView(this);
                textView = styleHeaderCell(textView, currentRow);
                // This runs after styleHeaderCell, so every value cell, row 1 included, ends at
                // size 13.
                textView.setTextSize(13);
                textView.setGravity(Gravity.END);
                textView.setPadding(8, 0, 8, 0);
                textView.setText(formatValue(contents[i]));
                row.addView(textView);
            }
            contentTable.addView(row);
        }
    }

    /**
     * Spinner position 0 requests period "1", and any other position requests "2". The progress
     * item is shown only once the menu has supplied refreshItem.
     */
    private void loadStatement(int position){
        loaded = false;
        if(refreshItem!=null){
            refreshItem.setVisible(true);
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }

        String period = "1";
        if(position != 0){
            period = "2";
        }
        // A fetch still running for the previous period is cancelled, so its answer never shows.
        if (fetchTask != null) {
            fetchTask.cancel(false);
        }
        fetchTask = new FetchTask(this);
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, statementType, stockCode, period);
    }

    @Override
    public void onDataReceived(ApiResponse response){
        // loaded is set before the branches, so a menu built later hides the progress item. A null
        // stock or null list shows the connectivity message, and an empty list shows "Data not
        // available.". In both of those cases the tables keep the rows they already had. Only a
        // non-empty list clears both tables and rebuilds them.
        loaded = true;
        lastStatement = response.stock;
        if (lastStatement == null || lastStatement.statements == null) {
            emptyText.setText("System not available or experiencing connectivity issue.");
        } else if (lastStatement.statements.size() > 0) {
            emptyText.setText("");
            frozenTable.removeAllViews();
            contentTable.removeAllViews();
            StatementActivity.this.populateTables(lastStatement);
        } else {
            emptyText.setText("Data not available.");
        }

        if(refreshItem!=null){
            refreshItem.setActionView(null);
            refreshItem.setVisible(false);
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap image){

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statement);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        stockCode = extras.getString("stock");
        String stockName = extras.getString("name");
        // The type extra is sent as the first fetch parameter and also selects the row styling and
        // the title.
        statementType = extras.getString("type");

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(stockName);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        frozenTable = findViewById(R.id.statement_frozenTable);
        contentTable = findViewById(R.id.statement_contentTable);
        spinner = findViewById(R.id.statement_spinner);
        emptyText = findViewById(R.id.statement_empty);

        // onCreate starts no fetch itself. Every load, the first one included, comes from this
        // listener.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                loadStatement(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spinner.setEnabled(true);
        loaded = false;
        // Logs a SELECT_CONTENT event whose item id is the statement title.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "stock_info");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, getStatementTitle(statementType));
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.company_info, menu);
        refreshItem = menu.findItem(R.id.action_refresh);
        // If data has not arrived yet, the item shows progress. If it has, the item is hidden.
        if(!loaded){
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }else{
            if(refreshItem != null){
                refreshItem.setActionView(null);
                refreshItem.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {

            return super.onOptionsItemSelected(item);
        }
    }
}
