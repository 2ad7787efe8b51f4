package com.solnevan.android;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow: Recruit.onCreate's FirebaseApp.initializeApp does nothing. These tests need no
 * Firebase, whose first start fails verification on this class path (firebase-iid 20.1.5 and
 * firebase-messaging 22.0.0 both hold a class ...internal.firebase_messaging.zze).
 */
@Implements(FirebaseApp.class)
public class NoFirebaseInit {
    @Implementation
    protected static FirebaseApp initializeApp(Context context) {
        return null;
    }
}
