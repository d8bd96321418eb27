package app.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telderix.mobile.hke.QuoteDetailActivity;
import com.telderix.mobile.hke.R;

import java.util.List;

import app.common.FormatUtils;
import model.Quote;

/* view    : summary_item.xml
   data[x] : Quote.java
   The quote rows of the main screen's market list and of the market summaries. A tap opens the
   quote screen; a long press records the row (getLongPressedPosition) and lets the press go on to
   the context menu of the list, when the screen registered one. */
public class SummaryAdapter extends RecyclerView.Adapter<SummaryAdapter.ViewHolder> {

    private List<Quote> items;
    /** True from setItems until finishLoading: the price cells are highlighted as new data. */
    private boolean loading = false;
    private int longPressedPosition = RecyclerView.NO_POSITION;

    public SummaryAdapter(List<Quote> items) {
        this.items = items;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView code, name, price, change;

        ViewHolder(View view) {
            super(view);
            code = view.findViewById(R.id.summary_item_code);
            name = view.findViewById(R.id.summary_item_name);
            price = view.findViewById(R.id.summary_item_price);
            change = view.findViewById(R.id.summary_item_change);
        }
    }

    public void setItems(List<Quote> items) {
        this.items = items;
        loading = true;
        notifyDataSetChanged();
    }

    /** Ends the new-data highlight that setItems started. */
    public void finishLoading() {
        loading = false;
        notifyDataSetChanged();
    }

    public Quote getItem(int position) {
        return items.get(position);
    }

    public int getLongPressedPosition() {
        return longPressedPosition;
    }

    /** Puts back a swiped-away quote at its old index (the undo of a removal). */
    public void restoreItem(Quote item, int position) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.summary_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                Quote quote = items.get(position);
                Intent intent = new Intent(view.getContext(), QuoteDetailActivity.class);
                intent.putExtra("code", quote.symbol);
                intent.putExtra("number", quote.symbol);
                view.getContext().startActivity(intent);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                longPressedPosition = holder.getAdapterPosition();
                // Not consumed, so the view goes on to show the context menu.
                return false;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Quote quote = items.get(position);
        holder.code.setText(quote.symbol);
        holder.name.setText(quote.name);
        holder.price.setText(quote.price);
        holder.change.setText(quote.change + "\n" + quote.changePercent);

        double change = 0;
        try {
            change = Double.parseDouble(quote.change);
        } catch (Exception e) {
            // not a number: no change
        }
        boolean isDarkMode = FormatUtils.isDarkMode();
        int colorRef;
        if (change > 0) {
            colorRef = isDarkMode ? R.color.price_changed_gained_night : R.color.price_changed_gained;
        } else if (change < 0) {
            colorRef = isDarkMode ? R.color.price_changed_loss_night : R.color.price_changed_loss;
        } else {
            colorRef = isDarkMode ? R.color.price_changed_default_night : R.color.price_changed_default;
        }
        int color = ContextCompat.getColor(holder.itemView.getContext(), colorRef);
        holder.change.setTextColor(color);
        if (loading) {
            // new data: the price shows white on the change colour until finishLoading
            holder.price.setBackgroundColor(color);
            holder.price.setTextColor(Color.WHITE);
        } else {
            holder.price.setBackgroundColor(Color.TRANSPARENT);
            holder.price.setTextColor(color);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
