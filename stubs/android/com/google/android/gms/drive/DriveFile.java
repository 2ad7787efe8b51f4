/*
 * Stand-in for the Google Drive Android API's DriveFile (play-services-drive), which no registry
 * serves: a file handle and its open modes.
 */
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;

public interface DriveFile {
    int MODE_READ_ONLY = ParcelFileDescriptor.MODE_READ_ONLY;
}
