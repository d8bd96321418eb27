/*
 * A ListView adapter that shows only the name field of each watchlist entry string. The row
 * layout's root must itself be a TextView, because getView casts the row view to TextView.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telderix.mobile.hke.R;

import java.util.List;

/**
 * Rows of WatchlistActivity: each item is a WatchlistStore entry "id|name"; the row shows the name.
 */
public class WatchlistAdapter extends BaseAdapter {

    /**
     * Held by reference and must not be null, because getCount calls size on it.
     */
    private List<String> items;
    private LayoutInflater inflater;

    public WatchlistAdapter(Context context, List<String> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setItems(List<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused and only its text is reset. split with limit -1 keeps empty
        // fields, so "7|" shows an empty name, while an entry without "|" throws
        // ArrayIndexOutOfBoundsException.
        if (view == null) {
            view = inflater.inflate(R.layout.watchlist_select_item, parent, false);
        }
        ((TextView) view).setText(items.get(position).split("\\|", -1)[1]);
        return view;
    }

}
