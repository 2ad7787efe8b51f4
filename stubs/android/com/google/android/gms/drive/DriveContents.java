/*
 * Stand-in for the Google Drive Android API's DriveContents (play-services-drive), which no
 * registry serves: an opened file's bytes.
 */
package com.google.android.gms.drive;

import java.io.InputStream;

public interface DriveContents {
    InputStream getInputStream();
}
