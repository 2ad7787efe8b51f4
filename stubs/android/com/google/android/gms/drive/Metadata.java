/*
 * Stand-in for the Google Drive Android API's Metadata (play-services-drive), which no registry
 * serves: a file's title.
 */
package com.google.android.gms.drive;

public interface Metadata {
    String getTitle();
}
