/*
 * Signs the user in through Google+ and returns their profile as result extras. onCreate builds a
 * GoogleApiClient with the Plus API and login scope and connects. A failed connection that has a
 * resolution is stored in onConnectionFailed and, while mResolveOnFail is set, is launched by
 * startResolution under RC_SIGN_IN. onActivityResult reconnects after a successful resolution or
 * cancels otherwise. onConnected reads the current person, turns their data into strings, clears
 * the default account and finishes with RESULT_OK. The flag is cleared before each resolution and
 * on connect, so at most one resolution runs at a time.
 */
package com.solnevan.android.activity.member;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.solnevan.android.activity.BaseActivity;

import java.util.List;

public class GooglePlusLoginActivity extends BaseActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code for the resolution intent; onActivityResult acts only on this code.
     */
    private static final int RC_SIGN_IN = 0;

    private GoogleApiClient mGoogleApiClient;

    /* Whether a failed connection should start its resolution right away.
     */
    private boolean mResolveOnFail;
    /**
     * Last failed connection that has a resolution, kept so startResolution can launch it.
     */
    private ConnectionResult mConnectionResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading view stays up until a result is set or the sign-in fails.
        showLoadView();

        mResolveOnFail = false;

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN) // profile of user
                .build();


        if (!mGoogleApiClient.isConnected()) {
            // The flag is set before connect so that a failed connect goes straight into
            // startResolution from onConnectionFailed.
            mResolveOnFail = true;
            // Show user options to resolve issues
            if (mConnectionResult != null) {
                startResolution();
            } else {
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
        // After a successful resolution, the client connects again with the flag set, so a further
        // failure starts another resolution. Any other result under RC_SIGN_IN cancels the
        // sign-in, and other request codes are ignored.
        if (requestCode == RC_SIGN_IN && responseCode == RESULT_OK) {
            // If the error resolution was successful we should continue
            // fetching users.
            showLoadView();
            mResolveOnFail = true;
            mGoogleApiClient.connect();
        } else if (requestCode == RC_SIGN_IN) {
            hideLoadView();
            setResult(RESULT_CANCELED);
            finish();
        }

    }

    @Override
    public void onConnectionSuspended(int arg0) {

    }

    @Override
    public void onDestroy() {
        // The client is disconnected before the base teardown runs.
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * If the connection callbacks fail we try to resolve them.
     */
    private void startResolution() {
        // Convenience method to resolve an error / connection issue.
        try {
            // Don't start another resolution now until we have a
            // result from the activity we're about to start.
            mResolveOnFail = false;
            // If we can resolve the error, then call start resolution
            // and pass it an integer tag we can use to track.
            mConnectionResult.startResolutionForResult(this, RC_SIGN_IN);
        } catch (IntentSender.SendIntentException e) {
            // If we failed again or we can't resolve retry.
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        showLoadView();
        // The flag is cleared so that a failure after this point is stored but not resolved
        // automatically.
        mResolveOnFail = false;
        try {
            // When no person is returned, nothing below runs and no result is set in this
            // callback.
            if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
                Person currentUser = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
                String gender = "";
                // Plus gender codes map as 0 to "M" and 1 to "F"; any other value, or no gender at
                // all, gives "".
                if (currentUser.hasGender()) {
                    if (currentUser.getGender() == 0)
                        gender = "M";
                    else if (currentUser.getGender() == 1)
                        gender = "F";
                    else
                        gender = "";
                }

                String myLastName = "";
                if (currentUser.getName().hasFamilyName()) {
                    myLastName = currentUser.getName().getFamilyName();
                }

                String myFirstName = "";
                if (currentUser.getName().hasGivenName()) {
                    myFirstName = currentUser.getName().getGivenName();
                }

                String birthday = "";
                if (currentUser.hasBirthday()) {
                    birthday = currentUser.getBirthday();
                }

                String hometown = "";
                if (currentUser.hasCurrentLocation()) {
                    hometown = currentUser.getCurrentLocation();
                }

                // The email is the name of the signed-in account, taken from AccountApi rather
                // than from the person.
                String email = Plus.AccountApi.getAccountName(mGoogleApiClient);

                String userId = "";
                if (currentUser.hasId()) {
                    userId = currentUser.getId();
                }

                // Work entries are joined into one string. For example, a named entry with a start
                // date, followed by an unnamed one, gives "Work0: X, Start:S | Work1: NA | ".
                // Missing dates and titles are left out, and every entry ends with " | ".
                String workStr = "";
                int count = 0;
                if (currentUser.hasOrganizations()) {
                    List<Person.Organizations> organizationLists = currentUser.getOrganizations();
                    for (Person.Organizations organizations : organizationLists) {
                        // Only organizations of type 0 (work) are used here; other types are
                        // skipped and do not advance count.
                        if (organizations.hasType() && organizations.getType() == 0) {

                            String company = "";
                            if (organizations.hasName()) {
                                company = organizations.getName();
                            }

                            String startDate = "";
                            if (organizations.hasStartDate()) {
                                startDate = organizations.getStartDate();
                            }

                            String endDate = "";
                            if (organizations.hasEndDate()) {
                                endDate = organizations.getEndDate();
                            }

                            String position = "";
                            if (organizations.hasTitle()) {
                                position = organizations.getTitle();
                            }

                            if (!TextUtils.isEmpty(company)) {
                                workStr += "Work" + count + ": " + company;
                            } else {
                                workStr += "Work" + count + ": NA";
                            }

                            if (!TextUtils.isEmpty(startDate)) {
                                workStr += ", Start:" + startDate;
                            }

                            if (!TextUtils.isEmpty(endDate)) {
                                workStr += ", End:" + endDate;
                            }

                            if (!TextUtils.isEmpty(position)) {
                                workStr += ", Title:" + position;
                            }
                            // count grows only for entries that match, so numbering runs 0, 1, 2
                            // with no gaps.
                            count++;
                            workStr += " | ";
                        }
                    }
                }

                String eduStr = "";
                // The same organization list is scanned again for type 1 (school) entries. count
                // is reset so numbering starts again at 0, and no title is added.
                if (currentUser.hasOrganizations()) {
                    List<Person.Organizations> educationLists = currentUser.getOrganizations();
                    count = 0;
                    for (Person.Organizations education : educationLists) {
                        if (education.hasType() && education.getType() == 1) {
                            String school = "";
                            if (education.hasName()) {
                                school = education.getName();
                            }

                            String startDate = "";
                            if (education.hasStartDate()) {
                                startDate = education.getStartDate();
                            }

                            String endDate = "";
                            if (education.hasEndDate()) {
                                endDate = education.getEndDate();
                            }

                            if (!TextUtils.isEmpty(school)) {
                                eduStr += "Education" + count + ": " + school;
                            } else {
                                eduStr += "Education" + count + ": NA";
                            }

                            if (!TextUtils.isEmpty(startDate)) {
                                eduStr += ", Start:" + startDate;
                            }

                            if (!TextUtils.isEmpty(endDate)) {
                                eduStr += ", End:" + endDate;
                            }

                            count++;
                            eduStr += " | ";
                        }
                    }
                }

                // Clearing the default account before disconnecting means a later connection does
                // not silently reuse this account; the client then reconnects.
                if (mGoogleApiClient.isConnected()) {
                    Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                    mGoogleApiClient.disconnect();
                    mGoogleApiClient.connect();
                }

                Intent intent = new Intent();
                // "G" marks the provider and appID is always "0"; missing fields are sent as empty
                // strings.
                intent.putExtra("social_network", "G");
                intent.putExtra("email", email);
                intent.putExtra("appID", "0");
                intent.putExtra("userId", userId);
                intent.putExtra("lastname", myLastName);
                intent.putExtra("firstname", myFirstName);
                intent.putExtra("workStr", workStr);
                intent.putExtra("eduStr", eduStr);
                intent.putExtra("gender", gender);
                intent.putExtra("birthday", birthday);
                intent.putExtra("hometown", hometown);

                hideLoadView();
                setResult(RESULT_OK, intent);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            hideLoadView();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Failures without a resolution are neither stored nor acted on here.
        if (result.hasResolution()) {
            mConnectionResult = result;
            // While the flag is clear, the result is only kept; it is launched later by
            // startResolution.
            if (mResolveOnFail) {
                // This is a local helper function that starts
                // the resolution of the problem, which may be
                // showing the user an account chooser or similar.
                startResolution();
            }
        }
    }
}
