// Stand-in for Twitter Kit's com.twitter.sdk.android.tweetui.CompactTweetView (Twitter Kit is not served here).
// The tweet row that timelines use; see BaseTweetView.
package com.twitter.sdk.android.tweetui;

import android.content.Context;

import com.twitter.sdk.android.core.models.Tweet;

public class CompactTweetView extends BaseTweetView {

    public CompactTweetView(Context context, Tweet tweet) {
        super(context, tweet, 0);
    }

    public CompactTweetView(Context context, Tweet tweet, int styleResId) {
        super(context, tweet, styleResId);
    }
}
