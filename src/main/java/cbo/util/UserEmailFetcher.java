package cbo.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/** The device's Google account e-mail, or null when none can be read. */
public class UserEmailFetcher {

    public static String getEmail(Context context) {
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            return accounts.length > 0 ? accounts[0].name : null;
        } catch (SecurityException e) {
            return null;
        }
    }
}
