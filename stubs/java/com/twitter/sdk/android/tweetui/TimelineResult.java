// Stand-in for Twitter Kit's com.twitter.sdk.android.tweetui.TimelineResult (Twitter Kit is not served here).
// One loaded page of a timeline, newest first.
package com.twitter.sdk.android.tweetui;

import java.util.List;

public class TimelineResult<T> {

    public final List<T> items;

    public TimelineResult(List<T> items) {
        this.items = items;
    }
}
