package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import model.Quote;

import com.telderix.mobile.hke.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Search results: symbol and name of each quote. A row from a chosen suggestion has no name, so
 * it shows the suggestion's extra data instead.
 */
public class SearchResultAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<Quote> items;
    /**
     * True when a tap on a row loads that stock's quote screen; the rows then show an arrow.
     */
    private boolean loading = false;

    public SearchResultAdapter(Context context, List<Quote> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * A null list counts as no results.
     */
    public void setItems(List<Quote> items) {
        this.items = items != null ? items : new ArrayList<Quote>();
        notifyDataSetChanged();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView symbol;
        TextView name;
        TextView arrow;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Quote getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_result_item, parent, false);
            holder = new ViewHolder();
            holder.symbol = convertView.findViewById(R.id.search_item_code);
            holder.name = convertView.findViewById(R.id.search_item_name);
            holder.arrow = convertView.findViewById(R.id.search_item_arrow);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Quote quote = items.get(position);
        holder.symbol.setText(quote.symbol);
        holder.name.setText(quote.name != null ? quote.name : quote.extra);
        holder.arrow.setVisibility(loading ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
