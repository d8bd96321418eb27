// Stand-in for Twitter Kit's com.twitter.sdk.android.tweetui.TweetTimelineListAdapter (Twitter Kit is not served here).
// Shows a tweet timeline as compact tweet views.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.twitter.sdk.android.core.models.Tweet;

public class TweetTimelineListAdapter extends TimelineListAdapter<Tweet> {

    public TweetTimelineListAdapter(Context context, Timeline<Tweet> timeline) {
        super(context, timeline);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Tweet tweet = getItem(position);
        if (convertView == null) {
            return new CompactTweetView(context, tweet);
        }
        ((BaseTweetView) convertView).setTweet(tweet);
        return convertView;
    }
}
