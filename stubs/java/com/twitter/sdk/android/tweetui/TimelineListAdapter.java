// Stand-in for Twitter Kit's com.twitter.sdk.android.tweetui.TimelineListAdapter (Twitter Kit is not served here).
// A list adapter over the newest page of a timeline; refresh reloads it.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.widget.BaseAdapter;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.util.ArrayList;
import java.util.List;

public abstract class TimelineListAdapter<T> extends BaseAdapter {

    protected final Context context;
    private final Timeline<T> timeline;
    private List<T> items = new ArrayList<>();

    public TimelineListAdapter(Context context, Timeline<T> timeline) {
        this.context = context;
        this.timeline = timeline;
    }

    /** Loads the newest page again and shows it; cb then hears how it went. */
    public void refresh(final Callback<TimelineResult<T>> cb) {
        timeline.next(null, new Callback<TimelineResult<T>>() {
            @Override
            public void success(Result<TimelineResult<T>> result) {
                items = result.data.items;
                notifyDataSetChanged();
                if (cb != null) {
                    cb.success(result);
                }
            }

            @Override
            public void failure(TwitterException exception) {
                if (cb != null) {
                    cb.failure(exception);
                }
            }
        });
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
