// Stand-in for com.google.firebase.dynamiclinks.DynamicLink (Firebase Dynamic Links): the builder
// of a short link. The Android and social preview parameters are taken and not used.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DynamicLink {

    public static class Builder {
        private Uri link;
        private String domainUriPrefix;

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            return this;
        }

        /** domainUriPrefix + the link's path and query: prefix "https://x.page.link" and link "https://a.b/books/42" give "https://x.page.link/books/42". */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            if (link == null || domainUriPrefix == null) {
                return Tasks.forException(new IllegalArgumentException("A link and a domain URI prefix are needed"));
            }
            String path = link.getEncodedPath() == null ? "" : link.getEncodedPath();
            String query = link.getEncodedQuery() == null ? "" : "?" + link.getEncodedQuery();
            // The Dynamic Links service answers with a short link under a suffix that it
            // generates, not the deep link's readable path.
            Uri shortLink = Uri.parse(domainUriPrefix.replaceAll("/+$", "") + path + query);
            return Tasks.forResult(() -> shortLink);
        }
    }

    public static class AndroidParameters {

        public static class Builder {

            public Builder(String packageName) {
            }

            public AndroidParameters build() {
                return new AndroidParameters();
            }
        }
    }

    public static class SocialMetaTagParameters {

        public static class Builder {

            public Builder setTitle(String title) {
                return this;
            }

            public Builder setDescription(String description) {
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters();
            }
        }
    }
}
