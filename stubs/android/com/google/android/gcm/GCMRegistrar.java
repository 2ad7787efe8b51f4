/*
 * Stand-in for the legacy GCM client's GCMRegistrar (gcm.jar), which no registry serves. The GCM
 * service is shut down, so the device never gets a registration id: it is always "".
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
    private GCMRegistrar() {
    }

    public static String getRegistrationId(Context context) {
        return "";
    }
}
