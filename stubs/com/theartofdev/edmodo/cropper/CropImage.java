package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the image cropper library (not served here): only what ProfileActivity calls.
 * activity(uri).setFixAspectRatio(b).start(activity) opens CropImageActivity, whose result comes back
 * under CROP_IMAGE_ACTIVITY_REQUEST_CODE; getActivityResult(data).getUri() is the cropped image.
 */
public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    static final String EXTRA_FIX_ASPECT_RATIO = "fix_aspect_ratio";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * Null when the cropper gave no result intent (the user backed out), as the library's; the uri
     * is null when the crop was cancelled.
     */
    public static ActivityResult getActivityResult(Intent data) {
        // Reads the uri from the intent's data, unlike the library, which reads a parcelable
        // result extra.
        return data == null ? null : new ActivityResult(data.getData());
    }

    public static final class ActivityBuilder {
        private final Uri mUri;
        private boolean mFixAspectRatio;

        ActivityBuilder(Uri uri) {
            mUri = uri;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            mFixAspectRatio = fixAspectRatio;
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class)
                    .setData(mUri)
                    .putExtra(EXTRA_FIX_ASPECT_RATIO, mFixAspectRatio);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri mUri;

        ActivityResult(Uri uri) {
            mUri = uri;
        }

        public Uri getUri() {
            return mUri;
        }
    }
}
