// Stand-in for com.google.android.gms.auth.api.identity.BeginSignInRequest (Google Play services
// One Tap sign-in): whether a Google ID token is asked for.
package com.google.android.gms.auth.api.identity;

/**
 * Only whether a Google ID token is asked for survives build; password, auto-select, server client
 * ID and account-filter settings are dropped, unlike the real request, which keeps them.
 */
public class BeginSignInRequest {

    final boolean googleIdTokenSupported;

    private BeginSignInRequest(boolean googleIdTokenSupported) {
        this.googleIdTokenSupported = googleIdTokenSupported;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private GoogleIdTokenRequestOptions googleIdTokenRequestOptions;

        public Builder setPasswordRequestOptions(PasswordRequestOptions options) {
            return this;
        }

        public Builder setGoogleIdTokenRequestOptions(GoogleIdTokenRequestOptions options) {
            this.googleIdTokenRequestOptions = options;
            return this;
        }

        public Builder setAutoSelectEnabled(boolean autoSelectEnabled) {
            return this;
        }

        public BeginSignInRequest build() {
            return new BeginSignInRequest(googleIdTokenRequestOptions != null && googleIdTokenRequestOptions.supported);
        }
    }

    public static class PasswordRequestOptions {
        private PasswordRequestOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            public Builder setSupported(boolean supported) {
                return this;
            }

            public PasswordRequestOptions build() {
                return new PasswordRequestOptions();
            }
        }
    }

    public static class GoogleIdTokenRequestOptions {
        final boolean supported;

        private GoogleIdTokenRequestOptions(boolean supported) {
            this.supported = supported;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private boolean supported;

            public Builder setSupported(boolean supported) {
                this.supported = supported;
                return this;
            }

            public Builder setServerClientId(String serverClientId) {
                return this;
            }

            public Builder setFilterByAuthorizedAccounts(boolean filterByAuthorizedAccounts) {
                return this;
            }

            public GoogleIdTokenRequestOptions build() {
                return new GoogleIdTokenRequestOptions(supported);
            }
        }
    }
}
