/*
 * A form for one trade. onCreate either loads a saved trade by id and fills every field from it,
 * or starts a new trade for the stock named in the extras, dated today. Edits to quantity, price
 * or brokerage, and a change of trade type, all run afterTextChanged to rewrite the total. save
 * reads the fields back, checks them, copies them into the trade and closes the screen. The date
 * field opens a picker instead of being typed.
 */
package com.telderix.mobile.hke;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.common.FormatUtils;
import finance.PortfolioQuotes;
import model.Trade;

/**
 * Adds a trade (buy, sell or dividend) of the stock in the "number" extra, named by "name", at the
 * "price" extra if given; or, with an "id" extra, edits that trade. Saved through
 * PortfolioQuotes.saveTrade. The total follows quantity x price with the brokerage added for a
 * buy and taken off otherwise, and can be overwritten.
 */
public class AddTrxActivity extends AppCompatActivity implements TextWatcher {

    /**
     * One format per screen, used both to show dates and to read them back in save, so the two
     * agree.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private Trade trade;
    private RadioGroup typeGroup;
    private EditText dateText, quantityText, priceText, brokerageText, totalText, noteText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_trx);
        typeGroup = findViewById(R.id.add_trx_type);
        dateText = findViewById(R.id.add_trx_date);
        quantityText = findViewById(R.id.add_trx_quantity);
        priceText = findViewById(R.id.add_trx_price);
        brokerageText = findViewById(R.id.add_trx_brokerage);
        totalText = findViewById(R.id.add_trx_total);
        noteText = findViewById(R.id.add_trx_note);

        Bundle b = getIntent().getExtras();
        // The id extra selects edit mode. Without it, the extras must carry number, and may carry
        // name and price.
        if (b != null && b.containsKey("id")) {
            trade = PortfolioQuotes.loadTrade(b.getLong("id"));
            // A code other than sell or dividend checks the buy button.
            typeGroup.check("sell".equalsIgnoreCase(trade.trxCode) ? R.id.add_trx_sell
                    : "dividend".equalsIgnoreCase(trade.trxCode) ? R.id.add_trx_dividend : R.id.add_trx_buy);
            dateText.setText(dateFormat.format(trade.trxDate));
            quantityText.setText(String.valueOf(trade.quantity));
            priceText.setText(String.valueOf(trade.price));
            brokerageText.setText(String.valueOf(trade.brokerage));
            totalText.setText(String.valueOf(trade.totalAmount));
            noteText.setText(trade.note);
        } else {
            trade = new Trade();
            trade.stockCode = FormatUtils.toHkSymbol(b.getString("number"));
            trade.stockName = b.getString("name");
            dateText.setText(dateFormat.format(Calendar.getInstance().getTime()));
            // The price extra is copied in as text. parse strips commas, so grouped text such as
            // 1,234.5 also reads correctly.
            if (b.getString("price") != null) priceText.setText(b.getString("price"));
        }

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(trade.stockCode);
        toolbar.setSubtitle(trade.stockName);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The watchers are added only after the fields are filled. Added earlier, the setText
        // calls above would replace a loaded trade's saved total with a recomputed one.
        quantityText.addTextChangedListener(this);
        priceText.addTextChangedListener(this);
        brokerageText.addTextChangedListener(this);
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A type change reruns the total the same way a field edit does. The null Editable
                // is never read.
                afterTextChanged(null);
            }
        });
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Calendar c = Calendar.getInstance();
                try {
                    // The picker opens on the date in the field, or on today if that text doesn't
                    // parse.
                    c.setTime(dateFormat.parse(dateText.getText().toString()));
                } catch (ParseException e) {
                    // today
                }
                new DatePickerDialog(AddTrxActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int day) {
                        // month is 0-based in both the picker and Calendar, so it is passed on
                        // unchanged.
                        c.set(year, month, day);
                        dateText.setText(dateFormat.format(c.getTime()));
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        findViewById(R.id.add_trx_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    /**
     * Commas are removed first, so 1,234.5 reads as 1234.5. Empty or unreadable text gives 0.
     */
    private static double parse(EditText text) {
        try {
            return Double.parseDouble(text.getText().toString().replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String trxCode() {
        int checked = typeGroup.getCheckedRadioButtonId();
        // With no button checked (-1), the type falls back to buy.
        return checked == R.id.add_trx_sell ? "sell" : checked == R.id.add_trx_dividend ? "dividend" : "buy";
    }

    private void save() {
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range day rolls into the next
            // month instead of failing.
            trade.trxDate = dateFormat.parse(dateText.getText().toString());
        } catch (ParseException e) {
            trade.trxDate = null;
        }
        // The cast drops any fraction, so 10.9 shares are saved as 10.
        trade.quantity = (long) parse(quantityText);
        trade.price = parse(priceText);
        // Nothing is saved and the screen stays open when the date is unreadable or the quantity
        // or price is not above 0. Brokerage and total may be 0.
        if (trade.trxDate == null || trade.quantity <= 0 || trade.price <= 0) {
            Toast.makeText(this, R.string.trx_invalid, Toast.LENGTH_LONG).show();
            return;
        }
        trade.trxCode = trxCode();
        trade.brokerage = parse(brokerageText);
        // The total is read from its field, so a hand-edited total is saved instead of the
        // computed one.
        trade.totalAmount = parse(totalText);
        trade.note = noteText.getText().toString();
        PortfolioQuotes.saveTrade(trade);
        finish();
    }

    /** Works the total out again when quantity, price, brokerage or the trade type change. */
    @Override
    public void afterTextChanged(Editable s) {
        double amount = parse(quantityText) * parse(priceText);
        double brokerage = parse(brokerageText);
        // For example, 100 x 2.5 with brokerage 10 gives 260.00 for a buy, and 240.00 for a sell
        // or dividend.
        amount = "buy".equals(trxCode()) ? amount + brokerage : amount - brokerage;
        // Locale.US keeps a dot as the decimal mark, so parse can read the total back.
        totalText.setText(String.format(Locale.US, "%.2f", amount));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
