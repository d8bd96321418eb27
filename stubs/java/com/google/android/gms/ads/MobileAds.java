// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.MobileAds (not served here).
// Initialising does nothing: no ads are loaded.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
