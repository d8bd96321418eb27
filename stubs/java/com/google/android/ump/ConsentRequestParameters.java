// Stand-in for Google's User Messaging Platform com.google.android.ump.ConsentRequestParameters (not served here).
// The stand-in consent check needs none of the request's settings, so the builder keeps none.
package com.google.android.ump;

public class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static class Builder {

        public Builder setTagForUnderAgeOfConsent(boolean tag) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
