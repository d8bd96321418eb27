// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdView (not served here).
// The banner view of layouts and code: an empty box, see BaseAdView.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public final class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
