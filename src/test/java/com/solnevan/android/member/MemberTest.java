package com.solnevan.android.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solnevan.android.AppTestCase;
import com.solnevan.android.R;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.member.ForgotPasswordActivity;
import com.solnevan.android.activity.member.GooglePlusLoginActivity;
import com.solnevan.android.activity.member.LoginFragment;
import com.solnevan.android.activity.member.MemberRegisterActivity;
import com.solnevan.android.activity.myaccount.MyAccountFragment;
import com.solnevan.android.activity.myaccount.PasswordActivity;
import com.solnevan.android.common.DB;
import com.solnevan.android.data.UserData;
import com.solnevan.android.model.job.SavedJob;
import com.solnevan.android.view.TitleEditText;
import com.solnevan.android.view.TitleExtendedButton;
import com.solnevan.android.view.TitleFieldButtonView;
import com.solnevan.android.view.TitleMobileEditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import cbo.util.SessionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Codec;

/** Member jobs from MainActivity's menu: log in / out, sign-up, forgotten and changed password, my account, social sign-in. */
public class MemberTest extends AppTestCase {
    private static final String CHAN = "chan.taiman@example.com";

    @Test
    public void logInThenLogOutChangesTheMenuBothWays() throws Exception {
        MainActivity main = startApp(true);
        assertEquals("[Log In]", menuTitles(main).toString());

        logIn(main, CHAN, "Recruit123");
        assertEquals("[My Account]", menuTitles(main).toString());
        JSONObject member = UserData.getMemberInfoJson();
        assertEquals(CHAN, member.getString("EMAIL"));
        assertEquals(Codec.sha1("Recruit123"), member.getString("kUserPwd"));
        assertEquals("Tai Man", member.getString("FirstName"));
        assertTrue(SessionHelper.GetSessionId().startsWith("ASP.NET_SessionId="));
        // the member's saved jobs come back from 115
        waitUntil("saved jobs re-synced", () -> DB.getDb().findAll(SavedJob.class) != null
                && DB.getDb().findAll(SavedJob.class).size() == 1);
        assertEquals("1006", DB.getDb().findAll(SavedJob.class).get(0).getID());

        openMenu(main, "My Account");
        main.findViewById(R.id.myAccount_logout).performClick();
        assertTrue(textsOf(decor(main)).contains(main.getString(R.string.logout_confirm)));
        decor(main).findViewById(R.id.defaultButton).performClick();
        waitUntil("logged out", () -> !UserData.isLogined() && menuTitles(main).toString().equals("[Log In]"));
        assertEquals("", SessionHelper.GetSessionId());
        assertEquals(0, server.data().getJSONObject("sessions").length());
        assertTrue(DB.getDb().findAll(SavedJob.class) == null || DB.getDb().findAll(SavedJob.class).isEmpty());
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        MainActivity main = startApp(true);
        openMenu(main, "Log In");
        type(main, R.id.emailEdt, CHAN);
        type(main, R.id.pwdEdt, "wrong-password");
        main.findViewById(R.id.loginBtn).performClick();
        waitUntil("the refusal", () -> textsOf(decor(main)).contains("Incorrect e-mail or password."));
        assertFalse(UserData.isLogined());
        assertEquals("[Log In]", menuTitles(main).toString());
    }

    @Test
    public void signUpOfANewMemberWhoIsThenLoggedIn() throws Exception {
        MainActivity main = startApp(true);
        openMenu(main, "Log In");
        main.findViewById(R.id.login_register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof MemberRegisterActivity);

        fillSignUp(main, "lee.siuming@example.com");
        main.findViewById(R.id.register_submit).performClick();
        waitUntil("the new member logged in", UserData::isLogined);
        waitUntil("the menu", () -> menuTitles(main).toString().equals("[My Account]"));
        assertEquals("lee.siuming@example.com", UserData.getMemberInfoJson().getString("EMAIL"));
        JSONObject stored = memberOnServer("lee.siuming@example.com");
        assertEquals("Siu Ming", stored.getString("FirstName"));
        assertEquals("+85261234567", stored.getString("MobileTel"));
        assertEquals("M", stored.getString("GenderID"));
        assertEquals(Codec.sha1("secret99"), stored.getString("Pwd"));
    }

    @Test
    public void forgotPasswordRefusesAnEmptyEmailThenSendsTheMail() throws Exception {
        MainActivity main = startApp(true);
        openMenu(main, "Log In");
        main.findViewById(R.id.login_forgotPassword).performClick();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
                nextStarted(main, ForgotPasswordActivity.class)).setup().get();

        forgot.findViewById(R.id.forgotPassword_submit).performClick();
        assertTrue(textsOf(forgot.findViewById(R.id.emailEdt)).contains("Please input E-mail"));
        type(forgot, R.id.emailEdt, "not-an-email");
        forgot.findViewById(R.id.forgotPassword_submit).performClick();
        assertTrue(textsOf(forgot.findViewById(R.id.emailEdt)).contains("Wrong format of E-mail"));
        assertEquals(0, server.data().getJSONArray("mails").length());

        type(forgot, R.id.emailEdt, CHAN);
        forgot.findViewById(R.id.forgotPassword_submit).performClick();
        waitUntil("the server's answer", () -> textsOf(decor(forgot)).contains(
                "An e-mail to reset your password has been sent to " + CHAN));
        assertEquals(CHAN, server.data().getJSONArray("mails").getJSONObject(0).getString("to"));
        // closing the alert closes the screen
        decor(forgot).findViewById(R.id.cancelButton).performClick();
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void myAccountIsSavedAndReadBack() throws Exception {
        MainActivity main = startApp(true);
        logIn(main, CHAN, "Recruit123");
        openMenu(main, "My Account");
        TitleEditText email = (TitleEditText) main.findViewById(R.id.emailTitleView);
        assertEquals(CHAN, email.getEditText().getText().toString());
        assertFalse(email.getEditText().isEnabled());
        TitleMobileEditText mobile = (TitleMobileEditText) main.findViewById(R.id.mobileTitleView);
        assertEquals("+852", mobile.getAreaCode());
        assertEquals("91234567", mobile.getMobileNumberEditText().getText().toString());
        assertEquals("22", ((TitleExtendedButton) main.findViewById(R.id.residenceTitleView)).getSelectedId());

        type(main, R.id.firstNameTitleView, "Big Man");
        mobile.getMobileNumberEditText().setText("98887777");
        main.findViewById(R.id.myAccount_submit).performClick();
        waitUntil("saved", () -> textsOf(decor(main)).contains(main.getString(R.string.Account_info_changed_successfully)));
        JSONObject stored = memberOnServer(CHAN);
        assertEquals("Big Man", stored.getString("FirstName"));
        assertEquals("+85298887777", stored.getString("MobileTel"));
        assertEquals("Chan", stored.getString("LastName"));

        // read back: the re-login refreshed the member data the screen fills from
        openMenu(main, "My Account");
        assertEquals("Big Man", ((TitleEditText) main.findViewById(R.id.firstNameTitleView)).getEditText().getText().toString());
    }

    @Test
    public void passwordChangedThenUsedToLogIn() throws Exception {
        MainActivity main = startApp(true);
        logIn(main, CHAN, "Recruit123");
        openMenu(main, "My Account");
        ((TitleFieldButtonView) main.findViewById(R.id.passwrodTitleView)).getButton().performClick();
        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class,
                nextStarted(main, PasswordActivity.class)).setup().get();

        type(password, R.id.originalPasswordTitleView, "Recruit123");
        type(password, R.id.newPasswordTitleView, "NewPass77");
        type(password, R.id.confirmPasswordTitleView, "NewPass77");
        password.findViewById(R.id.password_submit).performClick();
        waitUntil("changed", () -> textsOf(decor(password)).contains(password.getString(R.string.password_changed_successfully)));
        assertEquals(Codec.sha1("NewPass77"), memberOnServer(CHAN).getString("Pwd"));
        assertEquals(Codec.sha1("NewPass77"), UserData.getMemberInfoJson().getString("kUserPwd"));

        main.findViewById(R.id.myAccount_logout).performClick();
        decor(main).findViewById(R.id.defaultButton).performClick();
        waitUntil("logged out", () -> !UserData.isLogined());
        logIn(main, CHAN, "NewPass77");
    }

    @Test
    public void googleSignInOfAnUnknownAccountEndsOnTheSignUpFormAndOfAKnownOneLogsIn() throws Exception {
        MainActivity main = startApp(true);
        googleResult(main, "new.person@example.com", "555000111", "Person", "New");
        waitUntil("the sign-up form", () -> shown(main) instanceof MemberRegisterActivity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("new.person@example.com", text(main, R.id.register_email));
        assertEquals("New", text(main, R.id.register_firstName));
        assertEquals("Person", text(main, R.id.register_lastName));
        assertEquals("555000111", shown(main).getArguments().getString("googleID"));
        assertFalse(UserData.isLogined());

        openMenu(main, "Log In");
        googleResult(main, "", "108765432100", "Wong", "Mei Mei");
        waitUntil("logged in", () -> UserData.isLogined() && menuTitles(main).toString().equals("[My Account]"));
        assertEquals("wong.meimei@example.com", UserData.getMemberInfoJson().getString("EMAIL"));
    }

    @Test
    public void signUpRules() throws Exception {
        MainActivity main = startApp(true);
        main.displaySignUp(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // nothing filled: every required field says so, nothing is sent
        main.findViewById(R.id.register_submit).performClick();
        assertTrue(textsOf(main.findViewById(R.id.register_firstName)).contains("Please input First name"));
        assertTrue(textsOf(main.findViewById(R.id.register_password)).contains(main.getString(R.string.password_at_least)));

        // passwords that differ, then the terms not accepted
        fillSignUp(main, "lee.siuming@example.com");
        type(main, R.id.register_confirmPassword, "secret98");
        main.findViewById(R.id.register_submit).performClick();
        assertTrue(textsOf(main.findViewById(R.id.register_confirmPassword)).contains(main.getString(R.string.password_mismatch)));
        type(main, R.id.register_confirmPassword, "secret99");
        ((CheckBox) main.findViewById(R.id.register_agreement)).setChecked(false);
        main.findViewById(R.id.register_submit).performClick();
        assertTrue(textsOf(decor(main)).contains(main.getString(R.string.member_please_accept)));
        assertTrue(memberOnServer("lee.siuming@example.com") == null);

        // an e-mail already registered: the server's message, no login
        decor(main).findViewById(R.id.cancelButton).performClick();
        type(main, R.id.register_email, CHAN);
        ((CheckBox) main.findViewById(R.id.register_agreement)).setChecked(true);
        main.findViewById(R.id.register_submit).performClick();
        waitUntil("the refusal", () -> textsOf(decor(main)).contains("This e-mail is already registered."));
        assertFalse(UserData.isLogined());
    }

    @Test
    public void anExpiredSessionIsRenewedSilentlyBeforeSaving() throws Exception {
        MainActivity main = startApp(true);
        logIn(main, CHAN, "Recruit123");
        openMenu(main, "My Account");
        server.data().put("sessions", new JSONObject()); // the server forgot the session
        type(main, R.id.lastNameTitleView, "Chan-Lee");
        main.findViewById(R.id.myAccount_submit).performClick();
        waitUntil("saved", () -> textsOf(decor(main)).contains(main.getString(R.string.Account_info_changed_successfully)));
        assertEquals("Chan-Lee", memberOnServer(CHAN).getString("LastName"));
    }

    // --- helpers

    private void logIn(MainActivity main, String email, String password) {
        openMenu(main, "Log In");
        type(main, R.id.emailEdt, email);
        type(main, R.id.pwdEdt, password);
        main.findViewById(R.id.loginBtn).performClick();
        waitUntil("logged in", () -> UserData.isLogined() && menuTitles(main).toString().equals("[My Account]"));
    }

    /** Signs in with Google as GooglePlusLoginActivity hands the account back to the login screen. */
    private void googleResult(MainActivity main, String email, String userId, String lastName, String firstName) {
        openMenu(main, "Log In");
        main.findViewById(R.id.login_googleButton).performClick();
        Intent started = nextStarted(main, GooglePlusLoginActivity.class);
        Intent data = new Intent().putExtra("social_network", "G").putExtra("email", email).putExtra("appID", "0")
                .putExtra("userId", userId).putExtra("lastname", lastName).putExtra("firstname", firstName)
                .putExtra("workStr", "").putExtra("eduStr", "").putExtra("gender", "").putExtra("birthday", "").putExtra("hometown", "");
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, data);
    }

    private void fillSignUp(MainActivity main, String email) {
        type(main, R.id.register_firstName, "Siu Ming");
        type(main, R.id.register_lastName, "Lee");
        clickFirstRow((TitleExtendedButton) main.findViewById(R.id.register_gender));
        ((TitleMobileEditText) main.findViewById(R.id.register_mobile)).getMobileNumberEditText().setText("61234567");
        clickFirstRow((TitleExtendedButton) main.findViewById(R.id.register_residence));
        type(main, R.id.register_email, email);
        type(main, R.id.register_password, "secret99");
        type(main, R.id.register_confirmPassword, "secret99");
        ((CheckBox) main.findViewById(R.id.register_agreement)).setChecked(true);
    }

    private static void clickFirstRow(TitleExtendedButton button) {
        button.getButton().performClick();
        ((ViewGroup) button.findViewById(R.id.extendedView_container)).getChildAt(0).performClick();
    }

    private JSONObject memberOnServer(String email) throws Exception {
        JSONArray members = server.data().getJSONArray("members");
        for (int i = 0; i < members.length(); i++)
            if (members.getJSONObject(i).getString("Email").equals(email)) return members.getJSONObject(i);
        return null;
    }

    private static void type(Activity activity, int titleEditTextId, String text) {
        ((TitleEditText) activity.findViewById(titleEditTextId)).getEditText().setText(text);
    }

    private static String text(Activity activity, int titleEditTextId) {
        return ((TitleEditText) activity.findViewById(titleEditTextId)).getEditText().getText().toString();
    }

    private static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private static List<String> allMenuTitles(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.main_menuListView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.menu_title)).getText().toString());
        return titles;
    }

    /** The menu's login-dependent entries (the other screens' entries are left out). */
    private static List<String> menuTitles(MainActivity main) {
        List<String> titles = allMenuTitles(main);
        titles.retainAll(Arrays.asList("Log In", "My Account"));
        return titles;
    }

    /** Taps the menu entry with that title and lets the fragment come up. */
    private static void openMenu(MainActivity main, String title) {
        List<String> titles = allMenuTitles(main);
        int i = titles.indexOf(title);
        assertTrue(title + " in " + titles, i >= 0);
        ListView list = (ListView) main.findViewById(R.id.main_menuListView);
        list.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        Class<?> expected = title.equals("Log In") ? LoginFragment.class : MyAccountFragment.class;
        assertTrue(expected.isInstance(shown(main)));
    }
}
