/*
 * Shows portfolio holdings as rows with quantity, last price and change, average cost, market
 * value, cost, dividends and unrealized gain with its ratio. Each bind formats numbers through
 * FormatUtils and colors by sign: the gain drives the gain text and side bar, and the parsed price
 * change drives the last-traded background. Tapping a row opens TrxHistoryActivity with
 * preformatted figures for that holding. colorIndex is a separate counter cycling through 0 to 3,
 * which advanceColorIndex steps before triggering a redraw.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.common.FormatUtils;
import model.Holding;

import com.telderix.mobile.hke.R;
import com.telderix.mobile.hke.TrxHistoryActivity;

import java.text.DecimalFormat;
import java.util.List;

/* view    : holding_item.xml
   data[x] : Holding.java */
public class HoldingAdapter extends BaseAdapter {

    private static final String TAG = HoldingAdapter.class.getName();
    private static DecimalFormat PERCENT_FORMAT = new DecimalFormat("#0.000");

    /**
     * Stays within 0 to 3 and is changed only by advanceColorIndex.
     */
    private int colorIndex = 0;

    private List<Holding> holdings;

    private LayoutInflater inflater;
    Activity activity;

    public HoldingAdapter(Activity activity, List<Holding> holdings) {
        this.activity = activity;
        this.holdings = holdings;
        this.inflater = LayoutInflater.from(activity);
    }

    /**
     * Returns 0 for any text Double.parseDouble rejects, including null, so a change such as N/A
     * takes the zero-change background. The text "+0.35" parses to 0.35.
     */
    private static double parseSafeDouble(String d) {
        double out = 0;
        try {
            out = Double.parseDouble(d);
        } catch (Exception e) {
            // ignore exception
        }
        return out;
    }

    static class ViewHolder {
        View gainLossBar;
        TextView stockCode;
        TextView companyName;
        TextView quantity;
        TextView marketValue;
        TextView cost;
        TextView lastTraded;
        TextView averagePrice;
        TextView unrealizedGainLoss;
        TextView dividendReceived;
    }

    /**
     * Pre-increments the value passed in and wraps past 3: 1 gives 2, and 3 becomes 4, which wraps
     * to 0.
     */
    private int nextColorIndex(int colorIndex) {
        return (++colorIndex > 3) ? 0 : colorIndex;
    }

    public void setHoldings(List<Holding> holdings) {
        this.holdings = holdings;
        notifyDataSetChanged();
    }

    /**
     * Steps colorIndex one place in its cycle and triggers a redraw.
     */
    public void advanceColorIndex() {
        colorIndex = nextColorIndex(colorIndex);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return holdings.size();
    }

    @Override
    public Object getItem(int position) {
        return holdings.get(position);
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
        // Effectively final, so the click listener below captures this row's holding.
        Holding data = holdings.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.holding_item, null);

            holder = new ViewHolder();
            holder.gainLossBar = convertView.findViewById(R.id.holding_item_gain_or_loss);
            holder.stockCode = convertView.findViewById(R.id.holding_item_stock_code);
            holder.companyName = convertView.findViewById(R.id.holding_item_company_name);
            holder.quantity = convertView.findViewById(R.id.holding_item_quantity);
            holder.lastTraded = convertView.findViewById(R.id.holding_item_last_traded);
            holder.averagePrice = convertView.findViewById(R.id.holding_item_average_price);
            holder.marketValue = convertView.findViewById(R.id.holding_item_market_value);
            holder.cost = convertView.findViewById(R.id.holding_item_cost);
            holder.unrealizedGainLoss = convertView.findViewById(R.id.holding_item_unrealized_gainloss);
            holder.dividendReceived = convertView.findViewById(R.id.holding_item_dividend_received);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every text is set on each bind, so recycled rows show only the current holding.
        holder.stockCode.setText(data.stockCode);
        holder.companyName.setText(" - " + data.stockName);
        // Quantity uses the grouped integer format and average price the three-decimal format;
        // market value, cost, dividends and gain use the grouped format, all from FormatUtils.
        holder.quantity.setText(FormatUtils.integerGroupFormat.format(data.quantity));
        // Price and change are joined as raw text, so price 12.34 and change +0.20 give
        // 12.34(+0.20).
        holder.lastTraded.setText(data.price + "(" + data.change + ")");
        holder.averagePrice.setText(FormatUtils.threeDecimalFormat.format(data.averageCost) );
        holder.marketValue.setText(FormatUtils.groupedFormat.format(data.marketValue));
        holder.cost.setText(FormatUtils.groupedFormat.format(data.totalCost));
        holder.dividendReceived.setText(FormatUtils.groupedFormat.format(data.dividends));
        // A plus sign is prefixed only for a positive gain; zero and negative gains get none here.
        // The ratio follows in parentheses.
        holder.unrealizedGainLoss.setText(
                ((data.gain > 0) ? "+" : "") +
                FormatUtils.groupedFormat.format(data.gain) + "(" +
                FormatUtils.percentFormat.format(data.gainRatio) + ")");

        // The sign of gain picks both the text color, with night variants in dark
        // mode, and the side bar: green for a gain, red for a loss, orange for exactly zero. Both
        // are set on every bind, so recycled rows never keep old colors.
        boolean isDarkMode = FormatUtils.isDarkMode();
        int textColorRef = 0;
        if (data.gain > 0) {
            textColorRef = (isDarkMode)? R.color.price_changed_gained_night : R.color.price_changed_gained;
            holder.gainLossBar.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.holo_green_dark));
        } else if (data.gain < 0) {
            textColorRef = (isDarkMode)? R.color.price_changed_loss_night : R.color.price_changed_loss;
            holder.gainLossBar.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.holo_red_dark));
        } else {
            textColorRef = (isDarkMode)? R.color.price_changed_default_night : R.color.price_changed_default;
            holder.gainLossBar.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.holo_orange_dark));
        }
        int color = ContextCompat.getColor(activity, textColorRef);
        holder.unrealizedGainLoss.setTextColor(color);

        // Unlike gain, the change arrives as text, so it is parsed first. The background is picked
        // by its sign and, like the other colors, is set on every bind.
        double changed = parseSafeDouble(data.change);
        if (changed > 0) {
            holder.lastTraded.setBackgroundColor(Color.parseColor("#9BBD99"));
        } else if (changed < 0) {
            holder.lastTraded.setBackgroundColor(Color.parseColor("#CE7878"));
        } else {
            holder.lastTraded.setBackgroundColor(Color.parseColor("#D7BA90"));
        }

        // The list's rows are not enabled for item clicks, so the row's own view opens the
        // holding's trades with the summary TrxHistoryActivity shows before its fetch returns.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stock and code extras both carry the stock code, and each figure is sent as
                // formatted text, not a number. The listener is replaced on every bind, so a
                // recycled row opens its current holding.
                Intent intent = new Intent(activity, TrxHistoryActivity.class);
                intent.putExtra("stock", data.stockCode);
                intent.putExtra("code", data.stockCode);
                intent.putExtra("on_hand", FormatUtils.integerGroupFormat.format(data.quantity));
                intent.putExtra("avg_price", FormatUtils.groupedFormat.format(data.averageCost));
                intent.putExtra("invested_value", FormatUtils.groupedFormat.format(data.totalCost));
                intent.putExtra("realized_gainloss", FormatUtils.groupedFormat.format(data.realizedProfit));
                intent.putExtra("total_dividend", FormatUtils.groupedFormat.format(data.dividends));
                activity.startActivity(intent);
            }
        });

        return convertView;
    }

}
