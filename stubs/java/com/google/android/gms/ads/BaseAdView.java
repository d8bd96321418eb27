// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.BaseAdView (not served here).
// An empty box of the banner's height: it draws nothing and loads no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public abstract class BaseAdView extends ViewGroup {

    private AdSize adSize;
    private String adUnitId;

    protected BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Loads nothing: there is no ad server here. */
    public void loadAd(AdRequest request) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A view inflated from a layout has no size yet: it takes the standard 50 dp banner height.
        int heightDp = adSize == null ? 50 : adSize.getHeight();
        float density = getResources().getDisplayMetrics().density;
        int height = resolveSize(Math.round(heightDp * density), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
