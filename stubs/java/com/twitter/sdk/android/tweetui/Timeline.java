// Stand-in for Twitter Kit's com.twitter.sdk.android.tweetui.Timeline (Twitter Kit is not served here).
// A source of timeline items, loaded page by page.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;

public interface Timeline<T> {

    /** Loads the items newer than minPosition; null asks for the newest page. */
    void next(Long minPosition, Callback<TimelineResult<T>> cb);
}
