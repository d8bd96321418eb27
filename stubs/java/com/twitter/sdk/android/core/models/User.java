// Stand-in for Twitter Kit's com.twitter.sdk.android.core.models.User (Twitter Kit is not served here).
// The author of a tweet, as the API's "user" object names it.
package com.twitter.sdk.android.core.models;

public class User {

    public final String name;
    public final String screenName;

    public User(String name, String screenName) {
        this.name = name;
        this.screenName = screenName;
    }
}
