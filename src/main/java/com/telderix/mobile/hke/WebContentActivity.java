/*
 * Loads the page named by the "url" extra into a WebView under a banner ad. The refresh menu item
 * doubles as a progress spinner. onCreateOptionsMenu shows the spinner while the page is below
 * 100, and onProgressChanged hides the item once progress reaches 100.
 */
package com.telderix.mobile.hke;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class WebContentActivity extends androidx.appcompat.app.AppCompatActivity {

    private static final String TAG = WebContentActivity.class.getName();
    private WebView webView;
    private MenuItem refreshItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_content);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        Bundle bundle = getIntent().getExtras();
        String url = bundle.getString("url");
        webView = findViewById(R.id.web_content_webView);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Activity progress runs from 0 to 10000 and WebView progress from 0 to 100, so it
                // is scaled by 100: 50 becomes 5000.
                setProgress(progress * 100);
                // The menu may not exist yet. Then onCreateOptionsMenu reads the finished progress
                // and hides the item itself.
                if (progress == 100 && refreshItem != null) {
                    refreshItem.setActionView(null);
                    refreshItem.setVisible(false);
                }
            }
        });
        Log.d(TAG, "url=" + url);
        webView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.web_content, menu);
        refreshItem = menu.findItem(R.id.action_refresh);
        // The spinner starts when the menu is created; onProgressChanged removes it at 100. A page
        // that finished before the menu existed leaves the item hidden.
        if (webView.getProgress() < 100) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        } else {
            refreshItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
