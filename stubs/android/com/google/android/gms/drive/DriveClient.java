/*
 * Stand-in for the Google Drive Android API's DriveClient (play-services-drive), which no registry
 * serves. The Drive Android API is shut down, so the file picker's intent sender never comes: the
 * task fails.
 */
package com.google.android.gms.drive;

import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DriveClient {
    DriveClient() {
    }

    public Task<IntentSender> newOpenFileActivityIntentSender(OpenFileActivityOptions options) {
        return Tasks.forException(Drive.shutDown());
    }
}
