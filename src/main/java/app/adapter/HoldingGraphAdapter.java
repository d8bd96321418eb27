/*
 * Renders rows of a color swatch, stock code, amount and percentage from pipe-delimited strings,
 * each giving a palette index, code, amount and percentage in that order. The swatch color comes
 * from ColorPalette, and a percent sign is appended to the last field. Rows are display only and
 * reuse views through a ViewHolder in the tag.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.common.ColorPalette;

import com.telderix.mobile.hke.R;

import java.util.List;

public class HoldingGraphAdapter extends BaseAdapter {

    private static final String TAG = HoldingGraphAdapter.class.getName();

    private List<String> items;
    private LayoutInflater inflater;

    Activity activity;

    public HoldingGraphAdapter(Activity activity, List<String> items) {
        this.activity = activity;
        this.items = items;
        this.inflater = LayoutInflater.from(activity);
    }

    static class ViewHolder {
        TextView color;
        TextView stockCode;
        TextView amount;
        TextView percentage;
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

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        String item = items.get(position);
        // Limit -1 keeps trailing empty fields, so "2|A|1,000|" still yields four parts with an
        // empty percentage. An item with fewer than four fields throws when a missing index is
        // read.
        String[] data = item.split("\\|", -1);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.holding_graph_item, null);

            holder = new ViewHolder();
            holder.color = convertView.findViewById(R.id.holding_graph_item_color);
            holder.stockCode = convertView.findViewById(R.id.holding_graph_item_stock_code);
            holder.amount = convertView.findViewById(R.id.holding_graph_item_amount);
            holder.percentage = convertView.findViewById(R.id.holding_graph_item_percentage);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Field 0 must be an integer within the bounds of ColorPalette.colors. For
        // "2|A|1,000|35.5", the swatch uses palette entry 2 and the percentage reads 35.5%.
        int colorIndex = Integer.parseInt(data[0]);
        holder.color.setBackgroundColor(Color.parseColor(ColorPalette.colors[colorIndex]));
        holder.stockCode.setText(data[1]);
        holder.amount.setText(data[2]);
        holder.percentage.setText(data[3] + "%");

        return convertView;
    }
}
