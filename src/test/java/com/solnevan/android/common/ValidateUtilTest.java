/*
 * Checks the static rules of cbo.util.ValidateUtil with one accepted input per rule and inputs
 * just outside it: null and a missing domain for email, too short, too long or a hyphen for
 * passwords, a wrong first digit for +852, and one digit too many for other areas.
 */
package com.solnevan.android.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cbo.util.ValidateUtil;

/** The input rules of the login, register, apply and account forms (cbo.util.ValidateUtil). */
@RunWith(RobolectricTestRunner.class)
public class ValidateUtilTest {

    @Test
    public void emailPasswordAndMobileRules() {
        assertTrue(ValidateUtil.isValidEmail("chan.tai.man@example.com.hk"));
        assertFalse(ValidateUtil.isValidEmail(null));
        assertFalse(ValidateUtil.isValidEmail("chan.tai.man"));
        // passwords: 8 to 16 letters, digits or underscores
        assertTrue(ValidateUtil.isLegalPassword("abc_1234"));
        // Seven characters, one below the minimum of eight; the next input has seventeen, one
        // above sixteen.
        assertFalse(ValidateUtil.isLegalPassword("abc1234"));
        assertFalse(ValidateUtil.isLegalPassword("A2345678901234567"));
        assertFalse(ValidateUtil.isLegalPassword("abc-1234"));
        // +852: eight digits starting 5, 6, 8 or 9; other areas: at most 11 digits
        assertTrue(ValidateUtil.isValidMobile("91234567", "+852"));
        assertFalse(ValidateUtil.isValidMobile("71234567", "+852"));
        assertTrue(ValidateUtil.isValidMobile("13812345678", "+86"));
        // Twelve digits, one more than the eleven allowed for areas other than +852.
        assertFalse(ValidateUtil.isValidMobile("138123456789", "+86"));
        // the per-area formats of TitleMobileEditText
        assertTrue(ValidateUtil.isValidHKMobileNumber("41234567"));
        assertFalse(ValidateUtil.isValidHKMobileNumber("31234567"));
        assertTrue(ValidateUtil.isValidMacauMobileNumber("61234567"));
        assertTrue(ValidateUtil.isValidChinaMobileNumber("13912345678"));
        assertFalse(ValidateUtil.isValidChinaMobileNumber("12912345678"));
    }
}
