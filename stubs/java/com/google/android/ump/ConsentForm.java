// Stand-in for Google's User Messaging Platform com.google.android.ump.ConsentForm (not served here).
// Only its dismissed listener is used: the stand-in never shows a form.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        /** error is null when the form closed (or was not needed) without a fault. */
        void onConsentFormDismissed(FormError error);
    }
}
