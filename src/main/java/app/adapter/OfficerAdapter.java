/*
 * A ListView adapter that lists a quote's officers, showing name, title, age and total pay in rows
 * that cannot be tapped. getView reuses recycled row views through a ViewHolder kept in the view's
 * tag. setQuote switches to another quote's officer list and redraws.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import model.Officer;
import model.Quote;

import com.telderix.mobile.hke.R;

import java.util.List;

public class OfficerAdapter extends BaseAdapter {

    Context context;
    /**
     * The quote's own list, so later changes to it show after notifyDataSetChanged. Null gives
     * zero rows.
     */
    List<Officer> officers;
    private LayoutInflater inflater;

    /**
     * Keeps the quote's own officers list, as DividendAdapter keeps its dividends.
     */
    public OfficerAdapter(Context context, Quote quote) {
        this.context = context;
        this.officers = quote.officers;
        this.inflater = LayoutInflater.from(context);
    }

    public void setQuote(Quote quote) {
        this.officers = quote.officers;
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView name;
        TextView title;
        TextView age;
        TextView pay;
    }

    @Override
    public int getCount() {
        return (officers != null) ? officers.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return officers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with an officer across setQuote.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled, so taps and selection highlights have no effect.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        Officer officer = officers.get(position);

        if (convertView == null) {
            // Inflated without a parent, so the layout_ attributes on the layout's root are not
            // applied.
            convertView = inflater.inflate(R.layout.officer_item, null);

            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.officer_text_name);
            holder.title = convertView.findViewById(R.id.officer_text_title);
            holder.age = convertView.findViewById(R.id.officer_text_age);
            holder.pay = convertView.findViewById(R.id.officer_text_pay);

            // The holder stays in the tag, so a recycled view skips the four findViewById lookups.
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // All four fields are set on every call, because a recycled view still shows the previous
        // officer's text.
        holder.name.setText(officer.name);
        holder.title.setText(officer.title);
        holder.age.setText(officer.age);
        holder.pay.setText(officer.totalPay);

        return convertView;
    }
}
