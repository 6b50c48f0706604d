// Stand-in for dhaval2404's ImagePicker (not served here): starts the system picker for an image
// of the given MIME types; the picked image's Uri comes back to the activity's onActivityResult
// as the result data. Crop, compress and size limits are not applied to the picked image.
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;

public class ImagePicker {

    /** The result code of a pick that failed. */
    public static final int RESULT_ERROR = 64;

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        private final Activity activity;
        private String[] mimeTypes = {"image/*"};

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder crop() {
            return this;
        }

        public Builder crop(float x, float y) {
            return this;
        }

        public Builder compress(int maxSizeKb) {
            return this;
        }

        public Builder maxResultSize(int width, int height) {
            return this;
        }

        public Builder galleryMimeTypes(String[] mimeTypes) {
            this.mimeTypes = mimeTypes;
            return this;
        }

        public void start(int requestCode) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
