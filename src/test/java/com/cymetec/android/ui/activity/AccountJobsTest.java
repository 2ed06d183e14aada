/*
 * Drives the account screens in Robolectric against a stub server, using helpers inherited from
 * AppTestBase to type, click, register and read preferences. Navigation and dialogs are checked
 * through alertAfter and started, which poll until the main looper's work has produced the next
 * alert or started intent. Google and Facebook identities are injected through static setters and
 * cleared after each test. Password reset and change, which no screen offers, are called directly
 * on UserConnection with handlers that drop their result into an AtomicReference.
 */
package com.cymetec.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cymetec.android.AppTestBase;
import com.cymetec.android.R;
import com.cymetec.android.http.impl.callback.LocationDeleteResponseHandler;
import com.cymetec.android.http.impl.client.UserConnection;
import com.cymetec.android.model.User;
import com.cymetec.android.util.Util;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/** Email and social sign-in, sign-up, forgot password, verify link; the password calls. */
public class AccountJobsTest extends AppTestBase {

    /**
     * The social identities are set through static calls, so without this cleanup one test's
     * account would leak into the next.
     */
    @After
    public void forgetSocialAccounts() {
        GoogleSignIn.setSignedInAccount(null);
        LoginManager.setProfile(null);
    }

    /** Waits for a new alert (after the given one) and returns it. */
    static AlertDialog alertAfter(Dialog previous) {
        // ShadowDialog keeps returning the latest dialog even after it is dismissed. Comparing
        // against previous stops the method from returning the same alert twice, and passing null
        // accepts the first alert. isShowing rules out one that is already closed.
        waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog alert) {
        // Works only on an alert that is showing, which alertAfter ensures, since the message view
        // lookup depends on it.
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    static void press(AlertDialog alert, int which) {
        alert.getButton(which).performClick();
        // Runs the work the click posted before the caller asserts anything.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The screen the activity started last (without opening it). */
    static Intent started(Activity activity) {
        // Peeking lets the wait leave the intent in place. getNextStartedActivity then removes it,
        // so the next call sees the following start.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Email sign-in, with the unknown-email and wrong-password branches. */
    @Test
    public void emailSignIn() throws Exception {
        SignInActivity signIn = openSignIn();
        type(signIn, R.id.et_username, "budi3@contoh.id");
        type(signIn, R.id.et_password, "rahasia1");
        click(signIn, R.id.btn_login);
        // null, because no alert has been shown yet in this test.
        AlertDialog alert = alertAfter(null);
        assertEquals("Email belum terdaftar", message(alert));
        press(alert, DialogInterface.BUTTON_NEGATIVE);
        Intent signUp = started(signIn);
        assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
        // The sign-up screen receives the typed email, so the user does not retype it.
        assertEquals("budi3@contoh.id", signUp.getStringExtra(Util.getIntentName("email")));

        register("budi3@contoh.id");
        type(signIn, R.id.et_password, "salah");
        // Each pass passes the previous alert to alertAfter, so every failure must open a fresh
        // dialog rather than reuse the last one.
        for (int i = 1; i <= 3; i++) {
            click(signIn, R.id.btn_login);
            alert = alertAfter(alert);
            assertEquals("Kata sandi salah", message(alert));
            // Only the third failure offers a password reset.
            assertEquals(i == 3, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == android.view.View.VISIBLE);
        }
        press(alert, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ForgotPasswordActivity.class.getName(), started(signIn).getComponent().getClassName());

        type(signIn, R.id.et_password, "rahasia1");
        click(signIn, R.id.btn_login);
        assertEquals(AddVehicleActivity.class.getName(), started(signIn).getComponent().getClassName());
        // A successful sign-in stores the access token under "uat" and the email under "uemail".
        assertTrue(prefs().getString("uat", "").length() > 0);
        assertEquals("budi3@contoh.id", prefs().getString("uemail", ""));
    }

    /** Social sign-in: Google (photo fetched from its URL and uploaded) and Facebook, up to loginsocial's 24 and 23 answers. */
    @Test
    public void socialSignInBranches() throws Exception {
        // Writes a JPEG to a temp file and uploads it to the stub. The returned URL becomes the
        // account's photo, so there is a real image to download.
        String photoUrl = upload(jpeg(File.createTempFile("google", ".jpg").getPath()));
        GoogleSignIn.setSignedInAccount(new GoogleSignInAccount("g-4", "baru4@contoh.id", "Budi Baru", Uri.parse(photoUrl)));
        SignInActivity signIn = openSignIn();
        click(signIn, R.id.btn_google);
        // The click starts the sign-in screen. receiveResult feeds back RESULT_OK as if that
        // screen had finished.
        shadowOf(signIn).receiveResult(shadowOf(signIn).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        // Unknown email (24): on to sign-up, after the photo was saved.
        Intent signUp = started(signIn);
        assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
        assertEquals("baru4@contoh.id", signUp.getStringExtra(Util.getIntentName("email")));
        // The photo is saved in the thumb directory under a name built from the Google id g-4.
        assertTrue(new File(Util.getThumbDir(), "profile_g-4.jpg").length() > 0);

        // Facebook with a profile of no id: no photo to fetch; a known email (23) asks for its password.
        register("budi4@contoh.id");
        LoginManager.setProfile(Map.of("id", "", "first_name", "Budi", "last_name", "Empat", "email", "budi4@contoh.id"));
        click(signIn, R.id.btn_facebook);
        shadowOf(signIn).receiveResult(shadowOf(signIn).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        Intent social = started(signIn);
        assertEquals(SignInSocialActivity.class.getName(), social.getComponent().getClassName());
        assertEquals("fb", social.getStringExtra(Util.getIntentName("social")));
        assertEquals("budi4@contoh.id", social.getStringExtra(Util.getIntentName("email")));
    }

    /** A Google email that has an account is confirmed with its password; the account's data comes down. */
    @Test
    public void socialAccountConfirmedWithPassword() throws Exception {
        User user = register("budi5@contoh.id");
        addVehicle(token(user), "Jazz Merah");
        GoogleSignIn.setSignedInAccount(new GoogleSignInAccount("g-5", "budi5@contoh.id", "Budi", null));
        SignInActivity signIn = openSignIn();
        click(signIn, R.id.btn_google);
        shadowOf(signIn).receiveResult(shadowOf(signIn).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        // started only returns the intent, so the social screen is built from it here.
        SignInSocialActivity social = Robolectric.buildActivity(SignInSocialActivity.class, started(signIn)).setup().get();
        assertEquals(social.getString(R.string.text_acc_exist_gplus), ((TextView) social.findViewById(R.id.tv_message2)).getText().toString());
        assertEquals("budi5@contoh.id", ((TextView) social.findViewById(R.id.tv_email)).getText().toString());

        type(social, R.id.et_password, "salah");
        click(social, R.id.btn_login);
        assertEquals("Kata sandi salah", message(alertAfter(null)));
        type(social, R.id.et_password, "rahasia1");
        click(social, R.id.btn_login);
        assertEquals(MainActivity.class.getName(), started(social).getComponent().getClassName());
        // The vehicle added on the server before sign-in is now in the local database, which shows
        // the account's data was downloaded.
        assertEquals(1, count("SELECT * FROM vehicle WHERE uv_name = ? AND user_id = ?", "Jazz Merah", user.id));
        assertEquals(user.id, prefs().getString("uid", ""));
    }

    /** Sign-up, with the empty-field error. */
    @Test
    public void signUp() throws Exception {
        SignInActivity signIn = openSignIn();
        click(signIn, R.id.tv_sign_up);
        SignUpActivity signUp = next(SignUpActivity.class);
        click(signUp, R.id.btn_register);
        // With every field empty, the name field's layout shows the no-empty error.
        assertEquals(signUp.getString(R.string.text_no_empty), ((TextInputLayout) signUp.findViewById(R.id.til_name)).getError());

        type(signUp, R.id.et_username, "budi6@contoh.id");
        type(signUp, R.id.et_password, "rahasia1");
        type(signUp, R.id.et_confirm_password, "rahasia1");
        type(signUp, R.id.et_name, "Budi Enam");
        type(signUp, R.id.et_location, "Bogor");
        click(signUp, R.id.btn_register);
        AlertDialog alert = alertAfter(null);
        assertEquals(signUp.getString(R.string.text_email_confirm), message(alert));
        press(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals(AddVehicleActivity.class.getName(), started(signUp).getComponent().getClassName());
        assertEquals("Budi Enam", prefs().getString("uname", ""));
        // uverified stays 0 until the mail link is opened, which verifyLink covers.
        assertEquals(0, prefs().getInt("uverified", -1));
        // The stub records the verification code, which verifyLink later reads for its own user.
        assertNotNull("verification mail sent", StubServer.lastVerifyCode("budi6@contoh.id"));
    }

    /** Forgot password, then the reset key and a password change, as calls against the server (no screen has them). */
    @Test
    public void forgotPasswordThenResetAndChange() throws Exception {
        User user = register("budi7@contoh.id");
        SignInActivity signIn = openSignIn();
        click(signIn, R.id.tv_forgot_password);
        ForgotPasswordActivity forgot = next(ForgotPasswordActivity.class);
        type(forgot, R.id.et_email, "budi7@contoh.id");
        click(forgot, R.id.btn_submit);
        AlertDialog alert = alertAfter(null);
        assertTrue(message(alert), message(alert).startsWith("Petunjuk"));
        press(alert, DialogInterface.BUTTON_POSITIVE);
        assertTrue(forgot.isFinishing());

        // The connection gets CLIENT in both token positions, so no user token is involved.
        UserConnection connection = new UserConnection(app(), CLIENT, CLIENT);
        AtomicReference<Object> reply = new AtomicReference<>();
        connection.resetPassword(StubServer.lastResetKey("budi7@contoh.id"), "baru777", messageHandler(reply));
        // messageHandler stores a String only on success and an Integer code on error, so
        // expecting a String means the reset succeeded.
        reply(reply, String.class);
        // Cleared before each call so the next reply cannot be mistaken for the previous one.
        reply.set(null);
        connection.login("", "budi7@contoh.id", "baru777", userHandler(reply));
        User again = reply(reply, User.class);

        reply.set(null);
        // Changing the password needs the user token from the login just made with the reset
        // password.
        new UserConnection(app(), CLIENT, token(again))
                .changePassword("ganti888", messageHandler(reply));
        reply(reply, String.class);
        reply.set(null);
        connection.login("", "budi7@contoh.id", "baru777", userHandler(reply));
        // After the change, the reset password is refused and the new one at 507 returns the same
        // user id.
        assertEquals("26 Kata sandi salah", reply(reply, String.class));
        reply.set(null);
        connection.login("", "budi7@contoh.id", "ganti888", userHandler(reply));
        assertEquals(user.id, reply(reply, User.class).id);
    }

    /**
     * Reuses LocationDeleteResponseHandler as a general message-or-code callback. Callers tell
     * success from failure by the stored value's type: a String for success, an Integer for an
     * error.
     */
    private static LocationDeleteResponseHandler messageHandler(AtomicReference<Object> reply) {
        return new LocationDeleteResponseHandler() {
            @Override public void onSuccess(String msg) { reply.set(msg); }
            @Override public void onError(int code, String msg) { reply.set(code); }
        };
    }

    /** The link from the verification mail, opened as the system opens it. */
    @Test
    public void verifyLink() throws Exception {
        signIn("budi8@contoh.id", false);
        assertEquals(0, prefs().getInt("uverified", -1));
        // Resolving the link through the package manager checks that the manifest routes this URL
        // to the verification screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cymetec.com/verify?code=" + StubServer.lastVerifyCode("budi8@contoh.id")));
        android.content.pm.ResolveInfo target = app().getPackageManager().resolveActivity(link, 0);
        assertEquals(EmailVerificationActivity.class.getName(), target.activityInfo.name);
        // Makes the intent explicit so buildActivity can launch that exact activity.
        link.setClassName(app(), target.activityInfo.name);
        EmailVerificationActivity verify = Robolectric.buildActivity(EmailVerificationActivity.class, link).setup().get();
        AlertDialog alert = alertAfter(null);
        assertEquals("Email berhasil diverifikasi", message(alert));
        press(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prefs().getInt("uverified", 0));
        assertEquals(SplashScreenActivity.class.getName(), started(verify).getComponent().getClassName());

        // A used code is refused and the screen offers a retry.
        click(verify, R.id.btn_retry);
        // The second attempt goes to the server as well, so the test waits for the retry button to
        // show again before reading the message.
        waitFor(() -> verify.findViewById(R.id.btn_retry).getVisibility() == android.view.View.VISIBLE);
        assertEquals("Kode verifikasi tidak valid", ((TextView) verify.findViewById(R.id.tv_message)).getText().toString());
    }
}
