/*
 * Renders financial statement lines as display-only label and value rows, showing a section
 * heading above a row only when that statement carries a name. The statements list may be null:
 * getCount and isEmpty treat it as empty. setStatements swaps the list and triggers a redraw, and
 * row views are reused through a ViewHolder in the tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import model.FinancialStatement;

import com.telderix.mobile.hke.R;

import java.util.List;

public class FinStatAdapter extends BaseAdapter {

    Context context;
    List<FinancialStatement> statements;
    private LayoutInflater inflater;

    public FinStatAdapter(Context context, List<FinancialStatement> statements) {
        this.context = context;
        this.statements = statements;
        this.inflater = LayoutInflater.from(context);
    }

    public void setStatements(List<FinancialStatement> statements) {
        this.statements = statements;
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView section;
        TextView element;
        TextView value;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the adapter can be attached before any statements
        // arrive.
        return (statements != null) ? statements.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return statements.get(position);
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

        FinancialStatement statement = statements.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fin_stat_item, null);

            holder = new ViewHolder();
            holder.section = convertView.findViewById(R.id.fin_stat_section);
            holder.element = convertView.findViewById(R.id.fin_stat_element);
            holder.value = convertView.findViewById(R.id.fin_stat_value);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The heading is hidden first and shown only for a non-empty name; otherwise a recycled
        // row that had a heading would keep it. A statement named "Assets" shows that heading,
        // while one with an empty name shows none.
        holder.section.setVisibility(View.GONE);
        if (statement.name != null && !statement.name.isEmpty()) {
            holder.section.setText(statement.name);
            holder.section.setVisibility(View.VISIBLE);
        }

        holder.element.setText(statement.label);
        holder.value.setText(statement.value);

        return convertView;
    }

    /**
     * AdapterView consults this to decide whether to show its empty view; a null list and an empty
     * list both qualify.
     */
    @Override
    public boolean isEmpty() {
        return (statements == null || statements.size() == 0);
    }
}
