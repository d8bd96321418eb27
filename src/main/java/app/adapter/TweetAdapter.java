package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.common.FormatUtils;

import com.telderix.mobile.hke.R;
import com.twitter.sdk.android.tweetui.k0_2;
import com.twitter.sdk.android.tweetui.y0_2;

import f9.s_2;

import java.util.ArrayList;
import java.util.List;

public class TweetAdapter extends y0_2 {

    /**
     * Starts empty, so getCount is 0 until setTweets is called. The list passed in is kept as is,
     * not copied.
     */
    private List<s_2> tweets = new ArrayList<s_2>();
    
    public TweetAdapter(Context context, k0_2<s_2> cb) {
        super(context, cb);
    }

    @Override
    public s_2 getItem(int position) {
        return tweets.get(position);
    }

    public void setTweets(List<s_2> list) {
        this.tweets = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tweets.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        s_2 tw = tweets.get(position);
        // The dark or light style is fixed when a view is built. Recycled views are only given the
        // new item, so they keep the style they were created with.
        if (convertView == null) {
            if (FormatUtils.isDarkMode()) {
                convertView = new com.twitter.sdk.android.tweetui.i_2(o, tw, R.style.tw__TweetDarkStyle);
            } else {
                convertView = new com.twitter.sdk.android.tweetui.i_2(o, tw);
            }
        } else {
            ((com.twitter.sdk.android.tweetui.g_2) convertView).setTweet(tw);
        }
        return convertView;
    }
}
