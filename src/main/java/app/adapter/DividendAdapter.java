/*
 * Shows a quote's dividends as display-only rows of details, ex-date and pay date. The adapter
 * takes the quote's dividends list by reference at construction and again in setQuote, which then
 * triggers a redraw. Row views are reused through a ViewHolder stored in the view tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import model.Dividend;
import model.Quote;

import com.telderix.mobile.hke.R;

import java.util.List;

public class DividendAdapter extends BaseAdapter {

    Context context;
    List<Dividend> dividends;
    private LayoutInflater inflater;

    /**
     * Both the quote and its dividends list must be non-null, because getCount calls size on the
     * list directly.
     */
    public DividendAdapter(Context context, Quote quote) {
        this.context = context;
        this.dividends = quote.dividends;
        this.inflater = LayoutInflater.from(context);
    }

    public void setQuote(Quote quote) {
        this.dividends = quote.dividends;
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView amount;
        TextView exDate;
        TextView payDate;
    }

    @Override
    public int getCount() {
        return dividends.size();
    }

    @Override
    public Object getItem(int position) {
        return dividends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows ignore selection and clicks.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        Dividend dividend = dividends.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dividend_item, null);

            holder = new ViewHolder();
            holder.amount = convertView.findViewById(R.id.dividend_text_amount);
            holder.exDate = convertView.findViewById(R.id.dividend_text_exdate);
            holder.payDate = convertView.findViewById(R.id.dividend_text_pddate);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each field is overwritten on every bind, so recycled rows carry nothing over; the amount
        // view shows the dividend's details text.
        holder.amount.setText(dividend.details);
        holder.exDate.setText(dividend.date);
        holder.payDate.setText(dividend.payDate);

        return convertView;
    }

}
