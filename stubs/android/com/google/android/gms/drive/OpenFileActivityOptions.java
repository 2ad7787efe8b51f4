/*
 * Stand-in for the Google Drive Android API's OpenFileActivityOptions (play-services-drive), which
 * no registry serves: the Drive picker's MIME types and title.
 */
package com.google.android.gms.drive;

import java.util.List;

public class OpenFileActivityOptions {
    private final List<String> mimeTypes;
    private final String activityTitle;

    private OpenFileActivityOptions(List<String> mimeTypes, String activityTitle) {
        this.mimeTypes = mimeTypes;
        this.activityTitle = activityTitle;
    }

    public static class Builder {
        private List<String> mimeTypes;
        private String activityTitle;

        public Builder setMimeType(List<String> mimeTypes) {
            this.mimeTypes = mimeTypes;
            return this;
        }

        public Builder setActivityTitle(String activityTitle) {
            this.activityTitle = activityTitle;
            return this;
        }

        public OpenFileActivityOptions build() {
            return new OpenFileActivityOptions(mimeTypes, activityTitle);
        }
    }
}
