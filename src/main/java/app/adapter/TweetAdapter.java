/*
 * Displays tweets from its own list, filled through setTweets, in place of the items the inherited
 * timeline would supply: getItem, getCount and getView all read this list. Each row is a compact
 * tweet view.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.common.FormatUtils;

import com.telderix.mobile.hke.R;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.Timeline;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;

import java.util.ArrayList;
import java.util.List;

public class TweetAdapter extends TweetTimelineListAdapter {

    private List<Tweet> tweets = new ArrayList<Tweet>();
    
    public TweetAdapter(Context context, Timeline<Tweet> timeline) {
        super(context, timeline);
    }

    @Override
    public Tweet getItem(int position) {
        return tweets.get(position);
    }

    public void setTweets(List<Tweet> list) {
        this.tweets = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tweets.size();
    }

    /**
     * The dark or light style is chosen only when a view is created. A recycled view keeps its
     * style and only receives the new tweet, so a mode change applies to newly created rows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Tweet tw = tweets.get(position);
        if (convertView == null) {
            if (FormatUtils.isDarkMode()) {
                convertView = new com.twitter.sdk.android.tweetui.CompactTweetView(context, tw, R.style.tw__TweetDarkStyle);
            } else {
                convertView = new com.twitter.sdk.android.tweetui.CompactTweetView(context, tw);
            }
        } else {
            ((com.twitter.sdk.android.tweetui.BaseTweetView) convertView).setTweet(tw);
        }
        return convertView;
    }
}
