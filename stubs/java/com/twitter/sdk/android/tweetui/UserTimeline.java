// Stand-in for Twitter Kit's com.twitter.sdk.android.tweetui.UserTimeline (Twitter Kit is not served here).
// The tweets of one account, read from the API's user_timeline URL off the main thread (no sign-in:
// on these machines the URL is answered by the stand-in server); callbacks run on the main thread.
package com.twitter.sdk.android.tweetui;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class UserTimeline implements Timeline<Tweet> {

    private static final String USER_TIMELINE_URL = "https://api.twitter.com/1.1/statuses/user_timeline.json";
    private final String screenName;
    private final int maxItemsPerRequest;

    UserTimeline(String screenName, int maxItemsPerRequest) {
        this.screenName = screenName;
        this.maxItemsPerRequest = maxItemsPerRequest;
    }

    @Override
    public void next(final Long minPosition, final Callback<TimelineResult<Tweet>> cb) {
        final Handler main = new Handler(Looper.getMainLooper());
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Tweet> tweets = load(minPosition);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.success(new Result<>(new TimelineResult<>(tweets)));
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.failure(e instanceof TwitterException ? (TwitterException) e
                                    : new TwitterException(String.valueOf(e.getMessage()), e));
                        }
                    });
                }
            }
        }, "UserTimeline");
        worker.setDaemon(true);
        worker.start();
    }

    private List<Tweet> load(Long sinceId) throws Exception {
        String url = USER_TIMELINE_URL + "?screen_name=" + URLEncoder.encode(screenName, "UTF-8")
                + "&count=" + maxItemsPerRequest + (sinceId != null ? "&since_id=" + sinceId : "");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new TwitterException("HTTP " + status + " for " + screenName);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            JSONArray array = new JSONArray(body.toString("UTF-8"));
            List<Tweet> tweets = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject t = array.getJSONObject(i);
                JSONObject u = t.getJSONObject("user");
                // Only id, created_at, text and the user's name and screen_name are read, where
                // Twitter Kit maps the whole Tweet model; a missing id, text, user or screen_name
                // fails the whole page.
                tweets.add(new Tweet(t.getLong("id"), t.optString("created_at"), t.getString("text"),
                        new User(u.optString("name"), u.getString("screen_name"))));
            }
            return tweets;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * This Builder takes only a screen name and always asks for 30 tweets per request; Twitter
     * Kit's builder also takes a user id, a per-request count and switches for replies and
     * retweets.
     */
    public static class Builder {
        private String screenName;
        private int maxItemsPerRequest = 30;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public UserTimeline build() {
            if (screenName == null) {
                throw new IllegalStateException("screen name must be set");
            }
            return new UserTimeline(screenName, maxItemsPerRequest);
        }
    }
}
