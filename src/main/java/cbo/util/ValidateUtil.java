/*
 * Input checks for registration-style forms. They cover email addresses, mobile numbers (either by
 * dialling prefix or by per-region regex), and passwords. Each method returns false rather than
 * throwing on empty email or mobile input.
 */
package cbo.util;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Pattern;

public class ValidateUtil {
    public static boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email))
            return false;

        // Delegates to the platform's EMAIL_ADDRESS pattern, which must match the whole string.
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidMobile(String mobile, String prefix) {
        if (TextUtils.isEmpty(mobile))
            return false;
        // With "+852" a number must be exactly 8 chars starting with 5, 6, 8 or 9, so "91234567"
        // passes the length and prefix checks. Any other prefix only caps the length at 11.
        if (prefix.equals("+852")) {
            if (mobile.length() != 8)
                return false;
            else if (!(mobile.startsWith("5") || mobile.startsWith("6") || mobile.startsWith("8") || mobile.startsWith("9")))
                return false;
        } else {
            if (mobile.length() > 11)
                return false;
        }

        try {
            // The last gate: the text must parse as a long, so "9123abcd" fails here.
            Long.parseLong(mobile);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    public static boolean isLegalPassword(String password) {
        // Whole-string match: 8 to 16 characters, each a digit, ASCII letter or underscore.
        Pattern pattern = Pattern.compile("[0-9a-zA-Z_]{8,16}");
        return pattern.matcher(password).matches();
    }

    public static boolean isValidHKMobileNumber(String hkMobileNumber) {
        // 8 digits, the first 4 to 9.
        String pattern = "^[4-9][0-9]{7}$";
        return RegexUtil.match(pattern, hkMobileNumber);
    }

    public static boolean isValidChinaMobileNumber(String chinaMobileNumber) {
        // 11 digits: a 1, then one of 3, 4, 5, 7 or 8, then nine more.
        String pattern = "^1[34578]\\d{9}$";
        return RegexUtil.match(pattern, chinaMobileNumber);
    }

    public static boolean isValidMacauMobileNumber(String macauMobileNumber) {
        // 8 digits beginning with 6.
        String pattern = "^6\\d{7}$";
        return RegexUtil.match(pattern, macauMobileNumber);
    }

}
