/*
 * Binds headlines to rows showing a date, an HTML-rendered title and an HTML summary with embedded
 * images, and animates each row as it binds. Rows reuse views through a ViewHolder in the tag.
 * lastPosition records the last bound position so the animation follows the scroll direction.
 * linksClickable decides whether summary links respond to touch, and setHeadlines swaps the list
 * and triggers a redraw.
 */
package app.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.common.HtmlImageGetter;
import model.Headline;

import com.telderix.mobile.hke.R;

import java.util.ArrayList;
import java.util.List;

public class HeadlineAdapter extends BaseAdapter {

    private Context context;
    private List<Headline> headlines = new ArrayList<Headline>();
    private LayoutInflater inflater;
    /**
     * Starts at -1 so the first bind, at position 0 or above, counts as moving down the list.
     */
    private int lastPosition = -1;
    /**
     * Read only when a row view is created, so set it before the list inflates rows; existing and
     * recycled views keep the movement method they already got.
     */
    private boolean linksClickable = true;

    public HeadlineAdapter(Context context, List<Headline> headlines) {
        this.context = context;
        this.headlines = headlines;
        this.inflater = LayoutInflater.from(context);
    }

    public Headline getHeadline(int position) {
        return this.headlines.get(position);
    }

    public void setHeadlines(List<Headline> headlines) {
        this.headlines = headlines;
        notifyDataSetChanged();
    }

    public void setLinksClickable(boolean clickable) {
        this.linksClickable = clickable;
    }

    static class ViewHolder {
        TextView date;
        TextView content;
        TextView summary;
    }

    @Override
    public int getCount() {
        return this.headlines.size();
    }

    @Override
    public Object getItem(int position) {
        return this.headlines.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Headline headline = getHeadline(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.headline_item, null);

            holder = new ViewHolder();
            holder.date = convertView.findViewById(R.id.headline_text_date);
            holder.content = convertView.findViewById(R.id.headline_text_content);
            holder.summary = convertView.findViewById(R.id.headline_text_summary);

            if (this.linksClickable) {
                holder.summary.setMovementMethod(LinkMovementMethod.getInstance());
            }

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Date and summary are hidden when absent, and each branch sets visibility, so a recycled
        // row never keeps the previous headline's state.
        if (headline.pubDate != null) {
            holder.date.setText(headline.pubDate);
            holder.date.setVisibility(View.VISIBLE);
        } else {
            holder.date.setVisibility(View.GONE);
        }

        holder.content.setText(Html.fromHtml(headline.title));

        if (headline.description != null) {
            // A fresh image getter is built on each bind with this row's summary view, and
            // Html.fromHtml resolves the summary's img tags through it.
            Html.ImageGetter imgGetter = new HtmlImageGetter(holder.summary, this.context);
            Spanned spannedSummary = Html.fromHtml(headline.description, imgGetter, null);
            holder.summary.setText(spannedSummary);
            holder.summary.setVisibility(View.VISIBLE);
        } else {
            holder.summary.setVisibility(View.GONE);
        }

        // Binding position 5 after 4 plays up_from_bottom, while binding 3 after 5 plays
        // down_from_top. A rebind of the same position also plays down_from_top, because equality
        // does not count as greater.
        Animation animation = AnimationUtils.loadAnimation(this.context,
                (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        convertView.startAnimation(animation);
        lastPosition = position;

        return convertView;
    }

    @Override
    public boolean isEmpty() {
        return (headlines == null || headlines.size() == 0);
    }
}
