// Stand-in for Twitter Kit's com.twitter.sdk.android.core.models.Tweet (Twitter Kit is not served here).
// One tweet as the API's JSON gives it: id, created_at, text and user.
package com.twitter.sdk.android.core.models;

public class Tweet {

    public final long id;
    /** As the API writes it, e.g. "Wed Oct 10 20:19:24 +0000 2018". */
    public final String createdAt;
    public final String text;
    public final User user;

    public Tweet(long id, String createdAt, String text, User user) {
        this.id = id;
        this.createdAt = createdAt;
        this.text = text;
        this.user = user;
    }
}
