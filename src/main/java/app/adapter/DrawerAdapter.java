/*
 * Lists plain strings as drawer entries, one title per row, and reuses row views through a
 * ViewHolder kept in each view's tag.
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

public class DrawerAdapter extends BaseAdapter {
    
    private List<String> items;
    private LayoutInflater inflater;

    public DrawerAdapter(Context context, List<String> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }
    
    private static class ViewHolder {
        TextView title;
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
        return position;    
    }
    
    /**
     * Rows keep BaseAdapter's default enabled state, so they accept clicks. Rows are inflated
     * against the parent without attaching, so the parent's layout params apply.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_drawer, parent, false);
            holder.title = view.findViewById(R.id.title);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        
        // The title is reset on each bind, overwriting text from the row's earlier position.
        holder.title.setText(items.get(position));
        return view;
    }
    
}
