// Stand-in for Twitter Kit's com.twitter.sdk.android.tweetui.BaseTweetView (Twitter Kit is not served here).
// A tweet row: author name, @screen name and time, then the text. Its colours come from the style
// given (android:colorBackground, android:textColorPrimary, android:textColorSecondary), else light ones.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class BaseTweetView extends LinearLayout {

    private final TextView name, info, text;

    BaseTweetView(Context context, Tweet tweet, int styleResId) {
        super(context);
        setOrientation(VERTICAL);
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        int background = Color.WHITE, primary = Color.BLACK, secondary = Color.GRAY;
        if (styleResId != 0) {
            TypedArray a = context.obtainStyledAttributes(styleResId, new int[] {
                    android.R.attr.colorBackground, android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
            background = a.getColor(0, background);
            primary = a.getColor(1, primary);
            secondary = a.getColor(2, secondary);
            a.recycle();
        }
        setBackgroundColor(background);
        name = addText(primary);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        info = addText(secondary);
        text = addText(primary);
        setTweet(tweet);
    }

    private TextView addText(int color) {
        TextView view = new TextView(getContext());
        view.setTextColor(color);
        addView(view);
        return view;
    }

    public void setTweet(Tweet tweet) {
        name.setText(tweet.user.name);
        info.setText("@" + tweet.user.screenName + " · " + formatTime(tweet.createdAt));
        text.setText(tweet.text);
    }

    /** The API's time in the device's zone, or as given when it does not parse. */
    private static String formatTime(String createdAt) {
        try {
            return new SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault()).format(
                    new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).parse(createdAt));
        } catch (ParseException e) {
            return createdAt;
        }
    }
}
