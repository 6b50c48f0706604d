// Stand-in for com.google.android.ump.ConsentRequestParameters (Google User Messaging Platform).
package com.google.android.ump;

public class ConsentRequestParameters {

    private final boolean tagForUnderAgeOfConsent;

    private ConsentRequestParameters(boolean tagForUnderAgeOfConsent) {
        this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
    }

    /**
     * Takes only the under-age tag; the real builder also takes consent debug settings.
     */
    public static class Builder {
        private boolean tagForUnderAgeOfConsent;

        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(tagForUnderAgeOfConsent);
        }
    }
}
