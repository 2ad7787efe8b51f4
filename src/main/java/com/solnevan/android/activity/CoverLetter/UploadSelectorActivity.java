/*
 * Lets the user pick a document from the Google Drive picker, from one app's content picker or
 * from the system chooser, and hands it back to the calling activity as its result. The two
 * content-picker paths pass the picker's result intent straight back. The Drive path first makes
 * sure a signed-in account holds the file and app-folder scopes, signing in if needed. It then
 * builds the Drive clients and opens the Drive picker. The chosen file's metadata is kept in a
 * field, its contents are copied into the cache directory under its title, and a file Uri to that
 * copy is returned with RESULT_OK.
 */
package com.solnevan.android.activity.CoverLetter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cbo.util.ToastHelper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.OpenFileActivityOptions;
import com.google.android.gms.drive.events.OpenFileCallback;
import com.google.android.gms.tasks.Task;
import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.utils.GoogleAnalyticsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UploadSelectorActivity extends BaseActivity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Intent extra key for the text shown in the header; callers set it when they start this
     * activity.
     */
    public static final String HEADER_TITLE = "HEADER_TITLE";

    /**
     * Handles high-level drive functions like sync
     */
    private DriveClient mDriveClient;

    /**
     * Handle access to Drive resources/files.
     */
    private DriveResourceClient mDriveResourceClient;

    /**
     * Google Sign in client
     */
    private GoogleSignInClient mGoogleSignInClient;

    // Drive ID defining the file to open.
    private DriveId driveId;

    /**
     * Metadata of the file to be opened, as read from the Drive API
     */
    private Metadata metadata;

    /**
     * onActivityResult switches on these request codes to route each flow's result, so the values
     * must stay distinct.
     */
    protected static final int REQUEST_CODE_RESOLUTION = 1;
    private static final int REQUEST_CODE_OPENER = 2;
    private static final int REQUEST_CODE_OPEN_ITEM = 3;
    private static final int REQUEST_CODE_CAPTURE_IMAGE = 11;
    private static final int REQUEST_CODE_CREATOR = 12;
    private final static int REQUEST_CODE_SIGN_IN = 10;
    private static final int ACTIVITY_CHOOSE_FILE = 16;
    private static final String TAG = "UploadSelectorActivity";
    private static final String TAG_GOOGLE_DRIVE = "Google Drive";

    /**
     * Built only by ConnectGoogleDrive and null until then, which is why onPause checks it before
     * disconnecting.
     */
    private GoogleApiClient mGoogleApiClient;

    private boolean isPicker = false;
    private boolean isGetMeta = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_selector);

        // All three source rows share this activity as their listener; onClick tells them apart by
        // view id.
        findViewById(R.id.googleDrive_layout).setOnClickListener(this);
        findViewById(R.id.dropbox_layout).setOnClickListener(this);
        findViewById(R.id.local_layout).setOnClickListener(this);

        String header = getIntent().getStringExtra(HEADER_TITLE);

        TextView title = (TextView) findViewById(R.id.header_textView);
        title.setText(header);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleAnalyticsUtil.SendScreenView(getString(R.string.UploadActivity), this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each case handles one flow's result, and any other code goes to the base class.
        switch (requestCode) {
            case REQUEST_CODE_RESOLUTION:
                // The resolution succeeded, so the client connection is tried again.
                if (resultCode == RESULT_OK)
                    mGoogleApiClient.connect();
                break;
            case REQUEST_CODE_OPENER:
                if (resultCode == RESULT_OK && data != null) {
                    // The picked id is kept in the field as well as being downloaded.
                    driveId = data.getParcelableExtra("response_drive_id");
                    downloadFile(driveId);
                }
                break;
            case REQUEST_CODE_OPEN_ITEM:
                if (resultCode == RESULT_OK) {
                    // The Drive picker returns the chosen file's id under the "response_drive_id"
                    // extra; downloadFile logs and ignores a null id.
                    DriveId driveId = data.getParcelableExtra("response_drive_id");
                    downloadFile(driveId);
                } else {
                    Log.i(TAG, "Unable to open file");
                }
                break;
            case ACTIVITY_CHOOSE_FILE:
                // The picker's result intent, which carries the chosen content Uri, goes back to
                // the caller unchanged; a cancel leaves this screen open.
                if (resultCode == RESULT_OK) {
                    setResult(resultCode, data);
                    finish();
                }
                break;
            case REQUEST_CODE_SIGN_IN:
                Log.i(TAG, "Sign in request code");
                // Called after user is signed in.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                // A sign-in that did not succeed skips the Drive steps and leaves the screen open;
                // a failure in getResult is only logged with its status code.
                try {
                    if (task.isSuccessful()) {
                        Log.i(TAG, "Signed in successfully.");
                        GoogleSignInAccount googleSignInAccount = task.getResult(ApiException.class);

                        // Build a drive client.
                        initializeDriveClient(googleSignInAccount);
                        // pickItem reads mDriveClient, so the client built on the line above must
                        // exist first; null options select the default document types.
                        pickItem(null);
                    }
                } catch (ApiException e) {
                    Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onPause() {
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        super.onPause();
    }

    public void showMessage(String message) {
        ToastHelper.MakeLongText(message);
    }

    @Override
    public void onClick(View v) {
        // One ACTION_GET_CONTENT intent for any type is shared by all cases, and each case narrows
        // it before launch.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        switch (v.getId()) {
            case R.id.dropbox_layout:
                try {
                    // Restricts the intent to a single app's package; if no such app can handle
                    // it, startActivityForResult throws and the toast reports that the app is not
                    // installed.
                    intent.setPackage("com.dropbox.android");
                    startActivityForResult(intent, ACTIVITY_CHOOSE_FILE);
                } catch (Exception e) {
                    ToastHelper.MakeShortText(getString(R.string.dropbox_had_not_installed));
                }
                break;

            case R.id.googleDrive_layout:
                // The Drive path needs both the file and app-folder scopes. An account lacking
                // either goes through signIn, whose result resumes in onActivityResult under
                // REQUEST_CODE_SIGN_IN.
                Set<Scope> requiredScopes = new HashSet<>(2);
                requiredScopes.add(Drive.SCOPE_FILE);
                requiredScopes.add(Drive.SCOPE_APPFOLDER);
                GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
                if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
                    initializeDriveClient(signInAccount);
                    pickItem(null);
                } else {
                    signIn();
                }

                isPicker = true;

                break;

            case R.id.local_layout:
                // CATEGORY_OPENABLE limits results to content that can be opened as a stream, and
                // the chooser lets the user pick the app.
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                Intent chooser = Intent.createChooser(intent, getString(R.string.select_a_file));
                try {
                    startActivityForResult(chooser, ACTIVITY_CHOOSE_FILE);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.MakeShortText(getString(R.string.pls_install_file_app));
                }
                break;
        }
    }

    /**
     * Builds the client on the first call and reuses it afterwards; each call connects and sends
     * an analytics event, with callbacks going to this activity.
     */
    private void ConnectGoogleDrive() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        mGoogleApiClient.connect();

        GoogleAnalyticsUtil.SendEvent("GoogleDrive", "goToGoogleDrive");
    }

    private void signIn() {
        Log.i(TAG, "Start sign in");
        // A new client is built for each sign-in, and its result returns with
        // REQUEST_CODE_SIGN_IN.
        mGoogleSignInClient = buildGoogleSignInClient();
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    private GoogleSignInClient buildGoogleSignInClient() {
        // Asks for the drive.file scope, given by its URL, and the app-folder scope, plus an ID
        // token for the server_client_id string and the email address.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"), Drive.SCOPE_APPFOLDER)
                        .requestIdToken(getString(R.string.server_client_id))
                        .requestEmail()
                        .build();
        return GoogleSignIn.getClient(this, signInOptions);
    }

    private void initializeDriveClient(GoogleSignInAccount signInAccount) {
        // Both clients are bound to the given account. pickItem uses mDriveClient, and the
        // metadata and content reads use mDriveResourceClient.
        mDriveClient = Drive.getDriveClient(getApplicationContext(), signInAccount);
        mDriveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), signInAccount);
    }

    /**
     * Prompts the user to select a document using OpenFileActivity.
     * The result is delivered to onActivityResult with REQUEST_CODE_OPEN_ITEM.
     */
    private void pickItem(OpenFileActivityOptions openOptions) {
        // Null options fall back to a picker limited to six MIME types (plain text, two
        // word-processing types, two spreadsheet types and PDF) under the select-a-file title.
        if (openOptions == null) {
            List<String> mimetypes = new ArrayList<>(6);
            mimetypes.add("text/plain");
            mimetypes.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            mimetypes.add("application/msword");
            mimetypes.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            mimetypes.add("application/vnd.ms-excel");
            mimetypes.add("application/pdf");

            openOptions = new OpenFileActivityOptions.Builder()
                    .setMimeType(mimetypes)
                    .setActivityTitle(getString(R.string.select_a_file))
                    .build();
        }

        // The picker's intent sender arrives asynchronously, and the continuation launches it so
        // the selection returns to onActivityResult as REQUEST_CODE_OPEN_ITEM.
        mDriveClient
                .newOpenFileActivityIntentSender(openOptions)
                .continueWith(task -> {
                    startIntentSenderForResult(
                            task.getResult(), REQUEST_CODE_OPEN_ITEM, null, 0, 0, 0);
                    return null;
                });
    }

    private void downloadFile(DriveId driveId) {
        // A picker result without an id stops here after a debug log.
        if (driveId == null) {
            Log.d(TAG_GOOGLE_DRIVE, "DriveId is null");
            return;
        }
        // The id is treated as a file, and retrieveMetadata then chains on to the content read.
        DriveFile file = driveId.asDriveFile();
        retrieveMetadata(file);
    }

    /**
     * Retrieves the metadata of the file to open, then its contents.
     *
     * @param driveFile a DriveFile containing the file ID for the file.
     */
    private void retrieveMetadata(final DriveFile driveFile) {
        // The metadata must be stored before retrieveContents runs, because onContents names the
        // cached copy from metadata.getTitle(). On failure only a log is written and no content
        // read starts. Both listeners are scoped to this activity.
        mDriveResourceClient.getMetadata(driveFile)
                .addOnSuccessListener(this, metadata -> {
                    this.metadata = metadata;
                    retrieveContents(driveFile);
                })
                .addOnFailureListener(this, e -> Log.e(TAG, "Unable to retrieve metadata", e));
    }

    /**
     * Reads the contents of the open file.
     *
     * @param driveFile a {@link DriveFile} containing the file ID for the file.
     */
    private void retrieveContents(DriveFile driveFile) {
        // The horizontal style shows the percentage from onProgress as a bar; the dialog stays up
        // until onContents or onError dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.Downloading) + "...");
        progressDialog.show();
        OpenFileCallback openFileCallback = new OpenFileCallback() {
            // Turns the byte counts into a whole percentage in long arithmetic before the int
            // cast. For example, 512 of 2048 bytes gives 51200/2048 = 25, and integer division
            // rounds down.
            @Override
            public void onProgress(long bytesDownloaded, long bytesExpected) {
                // Update progress dialog with the latest progress.
                int progress = (int) (bytesDownloaded*100/bytesExpected);
                Log.d(TAG, String.format("Loading progress: %d percent", progress));
                progressDialog.setProgress(progress);
            }

            @Override
            public void onContents(DriveContents driveContents) {
                // onProgress may not be called for files that are already available on the device.
                progressDialog.setProgress(100);
                File file = null;
                try {
                    //read content from DriveContents
                    InputStream inputStream = driveContents.getInputStream();

                    //write content to a local file
                    File cacheDir = getCacheDir();
                    // The copy is named after the Drive title and placed inside the cache
                    // directory.
                    File target = new File(cacheDir, metadata.getTitle());
                    // Canonical paths resolve ".." and separators in the title. A title such as
                    // "../x" resolves to the cache directory's parent, fails the prefix test and
                    // is rejected with an IOException. The appended separator also rejects a
                    // sibling directory whose name merely begins with the cache directory's name.
                    if (!target.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                        throw new IOException("Invalid file name: " + metadata.getTitle());
                    }
                    file = target;
                    OutputStream outputStream = new FileOutputStream(file);
                    // Copies in 1024-byte chunks until read returns -1 at end of stream; only len
                    // bytes of each chunk are written, because a read may fill the buffer only
                    // partly.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, len);
                    }
                    // Closing finishes the copy before the file is checked and returned, and the
                    // read-only Drive contents are then discarded.
                    outputStream.close();

                    // Discard the opened Drive contents.
                    mDriveResourceClient.discardContents(driveContents);
                } catch (IOException e) {
                    // Any failure leaves file null, so the toast below is shown instead of a
                    // result.
                    file = null;
                    // onError logs the failure and dismisses the progress dialog.
                    onError(e);
                }
                progressDialog.dismiss();

                // Returns the cached copy as a file Uri and closes the screen; a null or missing
                // file shows the cannot-process toast instead and keeps the screen open.
                if (file != null && file.exists()) {
                    Uri uri = Uri.fromFile(file);
                    Intent data = new Intent();
                    data.setData(uri);
                    setResult(RESULT_OK, data);
                    finish();
                }
                else
                    ToastHelper.MakeShortText(getString(R.string.cannot_process));
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "Unable to read contents", e);
                progressDialog.dismiss();
            }
        };

        // The file opens read-only; the callback reports progress and then either the contents or
        // an error.
        mDriveResourceClient.openFile(driveFile, DriveFile.MODE_READ_ONLY, openFileCallback);
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}
}
