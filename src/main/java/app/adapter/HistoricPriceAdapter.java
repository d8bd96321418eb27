/*
 * Lists a quote's daily history as display-only rows of date, close, low-to-high range and volume.
 * Each history entry is itself a Quote from the wrapped quote's dailyHistory list. setQuote
 * replaces the wrapped quote and triggers a redraw. getCount and isEmpty read the list afresh on
 * every call, so history assigned to the same quote later appears after a redraw.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import model.Quote;

import com.telderix.mobile.hke.R;

import java.util.List;

public class HistoricPriceAdapter extends BaseAdapter {

    Context context;
    Quote quote;
    private LayoutInflater inflater;

    /**
     * The quote must not be null. Only its dailyHistory list may be null, which counts as no
     * rows.
     */
    public HistoricPriceAdapter(Context context, Quote quote) {
        this.context = context;
        this.quote = quote;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The new quote must also be non-null, by the same rule as the constructor.
     */
    public void setQuote(Quote quote) {
        this.quote = quote;
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView date;
        TextView openClose;
        TextView range;
        TextView volume;
    }

    @Override
    public int getCount() {
        return (quote.dailyHistory != null) ? quote.dailyHistory.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this assumes dailyHistory is set; the list only asks for positions
        // below getCount.
        return quote.dailyHistory.get(position);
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

        Quote histQuote = quote.dailyHistory.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.historic_price_item, null);

            holder = new ViewHolder();
            holder.date = convertView.findViewById(R.id.hist_text_date);
            holder.openClose = convertView.findViewById(R.id.hist_text_open_close);
            holder.range = convertView.findViewById(R.id.hist_text_range);
            holder.volume = convertView.findViewById(R.id.hist_text_volume);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.date.setText(histQuote.date);
        // This view shows only the close price text.
        holder.openClose.setText(histQuote.close);
        // Low and high are joined as text, so low 10.2 and high 10.8 display as (10.2 - 10.8).
        holder.range.setText("(" + histQuote.low + " - " + histQuote.high +")");
        holder.volume.setText(histQuote.volume);

        return convertView;
    }

    @Override
    public boolean isEmpty() {
        // AdapterView checks this to show its empty view; a null list and an empty list both
        // count.
        return (quote.dailyHistory == null || quote.dailyHistory.size() == 0);
    }

}
