/*
 * Drives the settings-reached screens of the app. Tests sign in, open settings from the drawer,
 * tap preference entries by key or title, and take each started screen with next. Results are
 * checked in shared preferences, the local database, toasts and the stub server's records. The
 * linked-account test sets static sign-in state on GoogleSignIn and LoginManager, and the @After
 * method clears it so later tests start with no social account. drawer, settingsList, tap and
 * settings are package-visible so other tests in this package can use them.
 */
package com.cymetec.android.ui.activity;

import static com.cymetec.android.ui.activity.AccountJobsTest.alertAfter;
import static com.cymetec.android.ui.activity.AccountJobsTest.message;
import static com.cymetec.android.ui.activity.AccountJobsTest.press;
import static com.cymetec.android.ui.activity.AccountJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cymetec.android.AppTestBase;
import com.cymetec.android.R;
import com.cymetec.android.http.impl.client.UserConnection;
import com.cymetec.android.model.User;
import com.cymetec.android.ui.fragment.ConnectedAccountFragment;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/** Profile, verified push, linked accounts, manual sync, logout, feedback, change log and licences. */
public class ProfileJobsTest extends AppTestBase {

    @After
    public void forgetSocialAccounts() {
        GoogleSignIn.setSignedInAccount(null);
        LoginManager.setProfile(null);
    }

    /**
     * Opens a drawer entry and returns the activity that entry started, typed by next.
     */
    static <T extends Activity> T drawer(MainActivity main, int item, Class<T> screen) {
        openDrawerItem(main, item);
        return next(screen);
    }

    /**
     * The settings list is the support fragment placed in R.id.content.
     */
    static PreferenceFragmentCompat settingsList(SettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Taps the settings entry with this key or title, as the list does. */
    static void tap(SettingsActivity settings, String keyOrTitle) {
        PreferenceFragmentCompat list = settingsList(settings);
        // Tries the key first. If that fails, the titles of the screen's entries are compared in
        // order, and the loop stops at the first match. A title that matches nothing runs
        // getPreference past the end and throws, which fails the test.
        Preference pref = list.findPreference(keyOrTitle);
        for (int i = 0; pref == null; i++) {
            // contentEquals compares against the title as a CharSequence, so a non-String title
            // still matches.
            if (keyOrTitle.contentEquals(list.getPreferenceScreen().getPreference(i).getTitle())) {
                pref = list.getPreferenceScreen().getPreference(i);
            }
        }
        pref.performClick();
    }

    static SettingsActivity settings(String email) throws Exception {
        return drawer((MainActivity) signIn(email, true), R.id.nav_settings, SettingsActivity.class);
    }

    /** New name and gallery photo (cropped, uploaded), and the verification mail sent again. */
    @Test
    public void editProfileWithPhotoAndResend() throws Exception {
        SettingsActivity settings = settings("budi10@contoh.id");
        tap(settings, settings.getString(R.string.key_account));
        EditProfileActivity edit = next(EditProfileActivity.class);

        // Keeps the stub server's last code from before the resend. A different code afterwards
        // shows that a new verification mail was really sent.
        String firstCode = StubServer.lastVerifyCode("budi10@contoh.id");
        click(edit, R.id.btn_resend);
        assertTrue(message(alertAfter(null)).startsWith("Email verifikasi telah dikirim"));
        assertNotEquals(firstCode, StubServer.lastVerifyCode("budi10@contoh.id"));

        // The storage permissions are granted first, so tapping the photo opens the chooser dialog
        // rather than a permission request.
        shadowOf(edit.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(edit, R.id.iv_photo);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_gallery).performClick();
        Intent gallery = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // jpeg gives the temporary file image content before it is returned as the gallery result.
        File picked = jpeg(File.createTempFile("picked", ".jpg").getPath());
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The gallery result makes the screen start a crop request. Its EXTRA_OUTPUT names the
        // file the cropped image must be written to, so the test writes an image there before
        // returning the crop result.
        Intent crop = shadowOf(edit).getNextStartedActivity();
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(cropped.getPath());
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        type(edit, R.id.et_name, "Budi Baru");
        // Calls the menu handler directly with a fake menu item.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        waitFor(edit::isFinishing);
        // Once the screen finishes, the new name and the uploaded photo's URL are stored in
        // preferences.
        assertEquals("Budi Baru", prefs().getString("uname", ""));
        String photo = prefs().getString("uphoto", "");
        // The photo URL has to point at the local stub server's /photos/ path.
        assertTrue(photo, photo.startsWith("http://127.0.0.1:") && photo.contains("/photos/"));
    }

    /** The push that the email is verified hides the open profile's verification panel. */
    @Test
    public void emailVerifiedPush() throws Exception {
        SettingsActivity settings = settings("budi9@contoh.id");
        tap(settings, settings.getString(R.string.key_account));
        EditProfileActivity edit = next(EditProfileActivity.class);
        // The verification panel shows only while the account is unverified.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.layout_email).getVisibility());

        // A push for another user id leaves uverified at 0. Only a push carrying the stored uid
        // sets it to 1 and hides the panel on the screen already open.
        push("EMAIL_VERIFIED", "someone-else");
        assertEquals(0, prefs().getInt("uverified", 0));
        push("EMAIL_VERIFIED", prefs().getString("uid", ""));
        assertEquals(1, prefs().getInt("uverified", 0));
        assertEquals(View.GONE, edit.findViewById(R.id.layout_email).getVisibility());
    }

    /** Link Google and Facebook from the connected-account entry, then unlink Google. */
    @Test
    public void linkAndUnlinkSocialAccounts() throws Exception {
        SettingsActivity settings = settings("budi11@contoh.id");
        tap(settings, "key_connected_account");
        SettingsActivity connected = next(SettingsActivity.class);
        // The connected-account screen uses a framework fragment with android.preference entries,
        // so it is found through getFragmentManager, not the support manager.
        ConnectedAccountFragment fragment = (ConnectedAccountFragment) connected.getFragmentManager().findFragmentById(R.id.content);
        android.preference.Preference google = fragment.findPreference(connected.getString(R.string.text_google));
        android.preference.Preference facebook = fragment.findPreference(connected.getString(R.string.text_facebook));

        // The account is set before the click, so the sign-in result carries this id and name.
        GoogleSignIn.setSignedInAccount(new GoogleSignInAccount("g-11", "budi11@gmail.com", "Budi G", null));
        google.getOnPreferenceClickListener().onPreferenceClick(google);
        // The accounts permission is asked for first; once granted, the Google sign-in opens.
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(connected).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(connected.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Granting the permission does not call back by itself, so the permission result is
        // delivered to the activity by hand.
        connected.onRequestPermissionsResult(3002, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Answers the sign-in screen the granted permission opened with RESULT_OK.
        shadowOf(connected).receiveResult(shadowOf(connected).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        waitFor(() -> prefs().getString("googleid", "").equals("g-11"));
        assertEquals(connected.getString(R.string.text_connected_current) + " Google: Budi G", google.getSummary().toString());

        // No permission step comes before the Facebook sign-in, so its screen is answered right
        // after the click.
        LoginManager.setProfile(Map.of("id", "fb-11", "first_name", "Budi", "last_name", "F", "email", "budi11@fb.com"));
        facebook.getOnPreferenceClickListener().onPreferenceClick(facebook);
        shadowOf(connected).receiveResult(shadowOf(connected).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        waitFor(() -> prefs().getString("facebookid", "").equals("fb-11"));
        assertEquals("Budi F", prefs().getString("facebookname", ""));

        // Tapping the already linked Google entry brings up a dialog. Pressing its negative button
        // is what unlinks, as the googleid cleared below shows.
        google.getOnPreferenceClickListener().onPreferenceClick(google);
        press(alertAfter(null), DialogInterface.BUTTON_NEGATIVE);
        // The "x" default makes the wait end only when googleid is stored as an empty string, not
        // when the key is missing.
        waitFor(() -> prefs().getString("googleid", "x").isEmpty());

        // What the server kept: Facebook signs this account in, Google no longer does (23).
        assertEquals(prefs().getString("uid", ""), ((User) socialLogin("fb", "fb-11")).id);
        // The failed login's reply text begins with the code, taken from the text before its first
        // space.
        assertEquals("23", socialLogin("gplus", "g-11").toString().split(" ")[0]);
    }

    /**
     * Calls the server's social login for this account directly and waits for the reply. On
     * success the reply is a User; otherwise it is an object whose text begins with the error
     * code.
     */
    private static Object socialLogin(String social, String id) {
        AtomicReference<Object> reply = new AtomicReference<>();
        new UserConnection(app(), CLIENT, CLIENT).loginSocial("", "budi11@contoh.id", "Budi", "", social, "", id, userHandler(reply));
        return reply(reply, Object.class);
    }

    /** The manual sync brings down what was added elsewhere. */
    @Test
    public void manualSyncFromSettings() throws Exception {
        SettingsActivity settings = settings("budi12@contoh.id");
        // The vehicle and schedule are added on the server only, so the local table has no such
        // vehicle until the sync runs.
        addVehicle(userToken(), "Vios Silver");
        serverSchedule(userToken(), one("SELECT uv_id FROM vehicle"), inDays(10), inDays(9));
        assertEquals(0, count("SELECT * FROM vehicle WHERE uv_name = ?", "Vios Silver"));
        tap(settings, settings.getString(R.string.key_synchronization));
        // Tapping the synchronization entry starts the sync, and its results arrive
        // asynchronously, hence the waits.
        waitFor(() -> count("SELECT * FROM vehicle WHERE uv_name = ?", "Vios Silver") == 1);
        // the schedule that came down gets its reminder
        waitFor(() -> reminders().size() == 1);
        waitFor(() -> settings.getString(R.string.text_sync_success).equals(ShadowToast.getTextOfLatestToast()));
        // After the sync, the user timestamp equals the master one. The defaults differ ("-" and
        // ""), so two missing keys cannot pass this check.
        assertEquals(prefs().getString("masterlastupdate", "-"), prefs().getString("userlastupdate", ""));
        assertTrue(prefs().getString("imageurlpath", "").endsWith("/photos/"));
        CharSequence summary = settingsList(settings).findPreference(settings.getString(R.string.key_synchronization)).getSummary();
        // The entry's summary is updated to begin with the last-sync label.
        assertTrue(String.valueOf(summary), summary.toString().startsWith(settings.getString(R.string.text_last_sync)));
    }

    /** Logout cancels the user's alarms, empties the user's data and the stored user. */
    @Test
    public void logout() throws Exception {
        // The account, vehicle and schedule are made on the server before signing in from the
        // start screen, so the schedule arrives with the sign-in.
        User user = register("budi13@contoh.id");
        String vehicleId = addVehicle(token(user), vehicle("Avanza Hitam")).vehicles.get(0).id;
        serverSchedule(token(user), vehicleId, inDays(10), inDays(9));
        MainActivity main = (MainActivity) signInFromStart("budi13@contoh.id");
        // The uid is read before logout, since logout clears the stored user.
        String uid = prefs().getString("uid", "");
        // the schedule that came with the sign-in has its reminder
        waitFor(() -> reminders().size() == 1 && count("SELECT * FROM schedule_alarm") == 1);

        openDrawerItem(main, R.id.nav_logout);
        press(alertAfter(null), DialogInterface.BUTTON_POSITIVE);
        // Confirming logout starts the sign-in screen.
        assertEquals(SignInActivity.class.getName(), started(main).getComponent().getClassName());
        assertTrue(reminders().isEmpty());
        assertEquals(0, count("SELECT * FROM schedule_alarm WHERE user_id = ?", uid));
        assertEquals(0, count("SELECT * FROM vehicle"));
        // The "x" default means uat must be present and empty, not merely missing.
        assertEquals("", prefs().getString("uat", "x"));
        assertTrue(prefs().getBoolean("showregitervehicle", false));
    }

    /** Feedback from the drawer, with the empty-field check. */
    @Test
    public void feedback() throws Exception {
        FeedbackActivity feedback = drawer((MainActivity) signIn("budi14@contoh.id", true), R.id.nav_feedback, FeedbackActivity.class);
        // Sending with empty fields puts the error on the subject field, and the screen stays open
        // until the fields are filled and sent again.
        feedback.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        assertEquals(feedback.getString(R.string.text_no_empty), ((TextInputLayout) feedback.findViewById(R.id.til_subject)).getError());
        type(feedback, R.id.et_subject, "Saran");
        type(feedback, R.id.et_message, "Tambah grafik bensin");
        feedback.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        waitFor(feedback::isFinishing);
        assertEquals("Terima kasih atas masukan Anda", ShadowToast.getTextOfLatestToast());
    }

    /** Change log and licences from the settings screen; licence texts from the assets. */
    @Test
    public void changeLogAndLicences() throws Exception {
        SettingsActivity settings = settings("budi15@contoh.id");
        tap(settings, settings.getString(R.string.text_change_log));
        ChangeLogActivity log = next(ChangeLogActivity.class);
        assertEquals("Versi 1.0.8 (18 November 2021)", itemText(log, 0));

        tap(settings, settings.getString(R.string.text_open_source_license));
        LicenseActivity licences = next(LicenseActivity.class);
        // Rows alternate between a licence title and its text: row 0 is a title and row 1 is that
        // licence's text from the assets.
        assertEquals(30, ((RecyclerView) licences.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals("Android Asynchronous Http Client", itemText(licences, 0));
        // The \A delimiter makes the scanner return the whole asset as one token. Both texts are
        // trimmed before they are compared.
        String asset = new Scanner(app().getAssets().open("license/license_async.txt"), "UTF-8").useDelimiter("\\A").next();
        assertEquals(asset.trim(), itemText(licences, 1).trim());
    }

    private static String itemText(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows
        // on screen can be read.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.text)).getText().toString();
    }
}
