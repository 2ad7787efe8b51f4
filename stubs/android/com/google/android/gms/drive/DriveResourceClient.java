/*
 * Stand-in for the Google Drive Android API's DriveResourceClient (play-services-drive), which no
 * registry serves. The Drive Android API is shut down: metadata and contents fail, there are no
 * contents to discard.
 */
package com.google.android.gms.drive;

import com.google.android.gms.drive.events.OpenFileCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DriveResourceClient {
    DriveResourceClient() {
    }

    public Task<Metadata> getMetadata(DriveFile file) {
        return Tasks.forException(Drive.shutDown());
    }

    public void openFile(DriveFile file, int mode, OpenFileCallback callback) {
        callback.onError(Drive.shutDown());
    }

    public Task<Void> discardContents(DriveContents contents) {
        return Tasks.forResult(null);
    }
}
