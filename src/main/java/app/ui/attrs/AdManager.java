package app.ui.attrs;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.telderix.mobile.hke.R;

/**
 * Full-screen ads between uses of the app: every tenth call of showAd loads one and shows it on
 * the given activity once it has arrived.
 */
public class AdManager {

    private static final int CALLS_PER_AD = 10;
    private static int calls = 0;

    public static void showAd(final Activity activity) {
        if (++calls % CALLS_PER_AD != 0) {
            return;
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(activity, activity.getString(R.string.admob_interstitial_id), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        ad.show(activity);
                    }
                });
    }
}
