/*
 * Shows the settings screen built from R.xml.preferences inside SettingsFragment and reacts to two
 * keys as they change. The fragment listens to the shared preferences only between onResume and
 * onPause. A new language refreshes that list's summary and raises MyApplication.languageChanged.
 * Toggling night_mode logs an analytics event, applies the AppCompat default night mode at once
 * and raises MyApplication.nightModeChanged. The analytics object is a static field that the
 * activity's onCreate fills and the nested fragment reads.
 */
package com.telderix.mobile.hke;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MyPreferenceActivity extends AppCompatActivity {

    /**
     * Static so the static SettingsFragment can use it; the fragment's listener is only registered
     * in onResume, after this activity's onCreate has assigned it.
     */
    private static FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_preference);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getString(R.string.pref_title));

        // Set for action bar
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportFragmentManager().
            beginTransaction()
            .replace(R.id.pref_container, new SettingsFragment())
            .commit();

        analytics = FirebaseAnalytics.getInstance(this);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        // Avoid triggering change listener when setup the preference UI
        private boolean initializing = true;


        @Override
        public void onPause() {
            super.onPause();
            // Pairs with the registration in onResume, so changes made while the screen is paused
            // get no handling.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }


        @Override
        public void onResume() {
            super.onResume();

            // This is the only place initializing is cleared, so any onSharedPreferenceChanged
            // call before the first onResume returns at once.
            initializing = false;
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            addPreferencesFromResource(R.xml.preferences);
            onSharedPreferenceChanged(
                getPreferenceManager().getSharedPreferences(),
                "night_mode"
            );
        }


        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String prefKey) {

            if (initializing) {
                return;
            }

            Preference pref = findPreference(prefKey);
            // The instanceof check also guards against findPreference returning null for a key
            // that is not on this screen.
            if ("language".equals(prefKey)
                && pref instanceof ListPreference
            ) {
                ListPreference listPreference = (ListPreference) pref;

                listPreference.setSummary(listPreference.getEntry());
                MyApplication.languageChanged = true;
            }

            // Keys other than language and night_mode end here.
            if (!"night_mode".equals(prefKey))
                return;

            if (pref instanceof SwitchPreferenceCompat) {

                analytics.logEvent("change_preference", null);

                boolean mode = ((SwitchPreferenceCompat) pref).isChecked();

                // Switch on means MODE_NIGHT_YES and off means MODE_NIGHT_NO; the setting is the
                // app-wide default, not only this activity's.
                AppCompatDelegate.setDefaultNightMode(mode ?
                        AppCompatDelegate.MODE_NIGHT_YES
                        : AppCompatDelegate.MODE_NIGHT_NO);

                MyApplication.nightModeChanged = true;
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
