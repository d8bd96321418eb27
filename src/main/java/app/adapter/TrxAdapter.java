/*
 * Binds a list of trades to trx_item rows in a RecyclerView: date, type in upper case and coloured
 * by kind, quantity, price, note, brokerage and total. The list is held by reference, so setItems
 * swaps it and restoreItem inserts into the caller's own list. A tap on a row starts the edit
 * screen for that row's trade.
 */
package app.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telderix.mobile.hke.AddTrxActivity;
import com.telderix.mobile.hke.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import app.common.FormatUtils;
import model.Trade;

/* view    : trx_item.xml
   data[x] : Trade.java
   A row tap opens the trade in AddTrxActivity for editing. */
public class TrxAdapter extends RecyclerView.Adapter<TrxAdapter.ViewHolder> {

    /**
     * One static formatter shared by all rows. SimpleDateFormat is not thread-safe, so it should
     * only be used on the main thread, where binding happens. Locale.US keeps the digits ASCII.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private List<Trade> items;

    public TrxAdapter(List<Trade> items) {
        this.items = items;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView date, code, quantity, price, note, brokerage, total;

        ViewHolder(View view) {
            super(view);
            date = view.findViewById(R.id.trx_item_date);
            code = view.findViewById(R.id.trx_item_code);
            quantity = view.findViewById(R.id.trx_item_quantity);
            price = view.findViewById(R.id.trx_item_price);
            note = view.findViewById(R.id.trx_item_note);
            brokerage = view.findViewById(R.id.trx_item_brokerage);
            total = view.findViewById(R.id.trx_item_total);
        }
    }

    /**
     * Replaces the whole list and rebinds every row.
     */
    public void setItems(List<Trade> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public Trade getItem(int position) {
        return items.get(position);
    }

    /**
     * Puts back a swiped-away trade at its old index (the undo of a delete).
     */
    public void restoreItem(Trade item, int position) {
        // position must be between 0 and size, or add throws IndexOutOfBoundsException.
        // notifyItemInserted animates only that one row.
        items.add(position, item);
        notifyItemInserted(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.trx_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Trade trade = items.get(position);
        // trxDate and trxCode must not be null here, since format and toUpperCase throw on null.
        holder.date.setText(DATE_FORMAT.format(trade.trxDate));
        holder.code.setText(trade.trxCode.toUpperCase(Locale.US));
        // buy blue, sell orange, dividend green
        holder.code.setTextColor(Color.parseColor("buy".equalsIgnoreCase(trade.trxCode) ? "#1565C0"
                : "sell".equalsIgnoreCase(trade.trxCode) ? "#EF6C00" : "#2E7D32"));
        // For example, quantity 12000 shows as 12,000, price 1.5 as 1.500, and a total of 3456.7
        // as 3,456.70.
        holder.quantity.setText(FormatUtils.integerGroupFormat.format(trade.quantity));
        holder.price.setText(FormatUtils.threeDecimalFormat.format(trade.price));
        holder.note.setText(trade.note);
        holder.brokerage.setText(FormatUtils.groupedFormat.format(trade.brokerage));
        holder.total.setText(FormatUtils.groupedFormat.format(trade.totalAmount));
        // The listener is set on every bind and captures this row's trade, so a recycled view
        // opens the trade it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), AddTrxActivity.class);
                // AddTrxActivity takes the presence of the id extra as edit mode and loads this
                // trade by it.
                intent.putExtra("id", trade.id);
                view.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
