/*
 * Binds Quote objects to currency rows that show the base currency's flag, its localized label,
 * the quoted rate and the inverse rate. A quote's symbol supplies both currency codes.
 * CURRENCY_INFO maps each code to an English name, a Chinese name and a flag asset file, which are
 * read by field index. Rows reuse their views through a ViewHolder kept in the view tag, and
 * setQuotes swaps the backing list and triggers a redraw.
 */
package app.adapter;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.FormatUtils;
import model.Quote;

import com.telderix.mobile.hke.MyApplication;
import com.telderix.mobile.hke.R;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CurrencyAdapter extends BaseAdapter {

    private static final String TAG = CurrencyAdapter.class.getName();
    /**
     * Always four decimals with at least one integer digit, so 1 / 7.8 formats as 0.1282.
     */
    private static DecimalFormat PRICE_FORMAT = new DecimalFormat("#0.0000");

    //@formatter:off
    //three letter currency code -> english name | chinese name | flag image asset
    private static Map<String, String> CURRENCY_INFO = buildCurrencyInfo(); 
    /**
     * Each value holds three pipe-separated fields: 0 is the English name, 1 the Chinese name and
     * 2 the flag file path inside assets. Readers split on the pipe, so a name must not contain
     * one.
     */
    private static Map<String, String> buildCurrencyInfo() {
        Map<String, String> out = new HashMap<String, String>();
        out.put("USD", "US Dollar|美元|us.png");
        out.put("CAD", "Canadian Dollar|加拿大元|ca.png");
        out.put("GBP", "British Pound|英鎊|gb.png");
        out.put("EUR", "Euro|歐元|eu.png");
        out.put("HKD", "Hong Kong Dollar|港幣|hk.png");
        out.put("JPY", "Japanese Yen|日元|jp.png");
        out.put("AUD", "Australian Dollar|澳元|au.png");
        out.put("NZD", "New Zealand Dollar|新西蘭元|nz.png");
        out.put("CNY", "Chinese Yuan Renminbi|人民幣|cn.png");
        out.put("SGD", "Singapore Dollar|新加坡元|sg.png");
        out.put("MYR", "Malaysia Ringgit|馬幣|my.png");
        out.put("INR", "Indian Rupee|印度盧比|in.png");
        out.put("CHF", "Swiss Franc|瑞士法郎|ch.png");
        out.put("TWD", "Taiwan Dollar|新台幣|tw.png");
        out.put("THB", "Thai Baht|泰銖|th.png");
        out.put("KRW", "Korean Won|韓元|kr.png");
        return out;
    }
    //@formatter:on

    private LayoutInflater inflater;
    private List<Quote> quotes;

    Activity activity;

    public CurrencyAdapter(Activity activity, List<Quote> quotes) {
        this.activity = activity;
        this.quotes = quotes;
        this.inflater = LayoutInflater.from(activity);
    }

    /**
     * The symbol needs at least six characters: the first three are the base code and the next
     * three the quote code. A symbol starting USDHKD gives base USD and quote HKD.
     */
    private static String getQuoteCurrency(String symbol) {
        return symbol.substring(3,6);
    }

    private static String getBaseCurrency(String symbol) {
        return symbol.substring(0,3);
    }

    /**
     * Picks field 1 under a Chinese locale and field 0 otherwise, so HKD reads "HKD - 港幣" or "HKD
     * - Hong Kong Dollar". The code must be a key of CURRENCY_INFO.
     */
    private static String getCurrencyLabel(String currencyCode) {
        String label;
        int localeIndex = 0;
        if (FormatUtils.isChineseLocale()) {
            localeIndex = 1;
        }
        label = currencyCode + " - " + CURRENCY_INFO.get(currencyCode).split("\\|", -1)[localeIndex];
        return label;
    }

    private static String getFlagPath(String currencyCode) {
        return CURRENCY_INFO.get(currencyCode).split("\\|", -1)[2];
    }

    private static String formatRate(String baseCurrency, String quoteCurrency, String rate) {
        return "1 " + baseCurrency + " = " + rate + " " + quoteCurrency;
    }

    /**
     * Parses the rate text and divides one by it, so USD/HKD at 7.8 yields "1 HKD = 0.1282 USD". A
     * non-numeric rate makes parseDouble throw.
     */
    private static String formatInverseRate(String baseCurrency, String quoteCurrency, String rate) {
        Double inverse = 1 / Double.valueOf(Double.parseDouble(rate));
        return "1 " + quoteCurrency + " = " + PRICE_FORMAT.format(inverse) + " " + baseCurrency;
    }

    static class ViewHolder {
        ImageView flag;
        TextView code;
        TextView to;
        TextView from;
    }

    @Override
    public int getCount() {
        return quotes.size();
    }

    @Override
    public Object getItem(int position) {
        return quotes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Quote data = quotes.get(position);

        // Only a new row is inflated and has its children looked up; a recycled row brings its
        // holder in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.currency_item, null);

            holder = new ViewHolder();
            holder.flag = convertView.findViewById(R.id.currency_item_flag);
            holder.code = convertView.findViewById(R.id.currency_item_code);
            holder.to = convertView.findViewById(R.id.currency_item_to);
            holder.from = convertView.findViewById(R.id.currency_item_from);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        String base = getBaseCurrency(data.symbol);
        String quote = getQuoteCurrency(data.symbol);

        // Every text is set on each bind, so a recycled row shows nothing from its earlier quote.
        holder.code.setText(getCurrencyLabel(base));
        holder.to.setText(formatRate(base, quote, data.rate));
        holder.from.setText(formatInverseRate(base, quote, data.rate));

        // The flag is decoded from assets on every bind. Any failure, such as a missing asset
        // file, clears the image so a reused row does not keep the previous flag.
        AssetManager asset = MyApplication.getAppContext().getAssets();
        try {
            InputStream stream = asset.open(getFlagPath(base));
            Bitmap bitmap  = BitmapFactory.decodeStream(stream);
            stream.close();
            holder.flag.setImageBitmap(bitmap);
        } catch (Exception e) {
            holder.flag.setImageBitmap(null);
        }

        return convertView;
    }

    public void setQuotes(List<Quote> quotes) {
        this.quotes = quotes;
        notifyDataSetChanged();
    }

}
