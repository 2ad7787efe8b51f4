/*
 * Stand-in for the Google Drive Android API's Drive (play-services-drive), which no registry
 * serves. The Drive Android API is shut down: API is an Api of the served play-services-base whose
 * client would bind a service that is not there, and the clients' tasks fail.
 */
package com.google.android.gms.drive;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * Keeps the Drive API's public entry points. API builds a DriveApiClient, a GmsClient whose
 * createServiceInterface gives null. getDriveClient and getDriveResourceClient ignore context and
 * account and return new clients. shutDown makes the API_NOT_CONNECTED ApiException that
 * DriveClient's task fails with.
 */
public final class Drive {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("Drive.API",
            new Api.AbstractClientBuilder<DriveApiClient, Api.ApiOptions.NoOptions>() {
                @Override
                public DriveApiClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                                  GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
                    return new DriveApiClient(context, looper, settings, callbacks, listener);
                }
            }, new Api.ClientKey<DriveApiClient>());
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Drive() {
    }

    public static DriveClient getDriveClient(Context context, GoogleSignInAccount account) {
        return new DriveClient();
    }

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        return new DriveResourceClient();
    }

    static Exception shutDown() {
        return new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED, "The Drive Android API is shut down"));
    }

    static final class DriveApiClient extends GmsClient<IInterface> {
        DriveApiClient(Context context, Looper looper, ClientSettings settings,
                       GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
            super(context, looper, 11, settings, callbacks, listener);
        }

        @Override
        protected String getStartServiceAction() {
            return "com.google.android.gms.drive.ApiService.START";
        }

        @Override
        protected String getServiceDescriptor() {
            return "com.google.android.gms.drive.internal.IDriveService";
        }

        @Override
        protected IInterface createServiceInterface(IBinder binder) {
            return null;
        }
    }
}
