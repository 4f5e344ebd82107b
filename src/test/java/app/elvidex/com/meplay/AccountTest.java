/*
 * Drives the signed-in account screens end to end under Robolectric against the backend that
 * LocalBackend starts, then checks both what the screens show and what the local user and wallet
 * tables hold afterwards. Each test launches its own signed-in dashboard through
 * WalletTest.launchSignedIn with its own label and reaches screens by clicking. Requests finish
 * asynchronously, so results are awaited with Screens.waitFor instead of being read at once.
 * fragmentView and get are shared helpers for reaching dialog content and fetching uploaded files.
 * Gallery answers media store queries with a fixed image list, so the picture picker has an image
 * to offer.
 */
package app.elvidex.com.meplay;

import static app.elvidex.com.meplay.WalletTest.click;
import static app.elvidex.com.meplay.WalletTest.launchSignedIn;
import static app.elvidex.com.meplay.WalletTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.elvidex.com.meplay.model.User;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.model.db.WalletModel;
import app.elvidex.com.meplay.util.Util;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Account jobs from the app's start, signed in, against the stand-in backend: managing and cancelling the
 * plan, my account and logout, personal details, e-mail and password changes, and the profile picture.
 */
@RunWith(AppTestRunner.class)
public class AccountTest {

    @BeforeClass
    public static void backend() throws Exception {
        // Runs once before any test of the class, so all tests here share one backend.
        LocalBackend.ensureStarted();
    }

    @After
    public void stopMusicService() {
        // Runs after every test, whether it passed or failed, so a running service does not carry
        // over into the next test.
        Screens.stopMusicService();
    }

    @Test
    public void planIsManagedAndCancelled() throws Exception {
        DashboardActivity dash = launchSignedIn("cancel");
        // A trial must already be running, because the screen is first checked for the free-trial
        // text and the cancel then moves the plan to free.
        WalletTest.startTrial(dash);
        // User row 1 is the signed-in user in the local table; its name is part of the greeting
        // checked below.
        String name = UserModel.getUser(1L).getUserName();
        ManageSubscriptionActivity manage = (ManageSubscriptionActivity) open(dash, R.id.manage_subscription);
        assertTrue(Screens.visibleTexts(manage).contains(name + ", you are on the free trial."));
        click(manage, R.id.button_wrapper);
        // The dialog is a fragment, so its view is looked up by tag once it is attached, not found
        // in the activity layout.
        View dialog = fragmentView(manage, "SubscriptionDialog");
        click(dialog, R.id.free_plan_btn);
        // Cancelling goes through the backend, so the toast is polled for up to ten seconds rather
        // than read at once.
        assertTrue(Screens.waitFor(() -> "Your subscription was cancelled.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("free", UserModel.getUser(1L).getSubscriptionPlan());
        assertTrue("no second trial after a cancel", UserModel.getUser(1L).isDoneTrial());
        // The screen is not reopened, so it must refresh its own text after the cancel.
        assertTrue(Screens.visibleTexts(manage).contains(name + ", you are on the free plan."));
    }

    @Test
    public void logoutLeavesForTheLandingScreenAndTheUserSignsInAgain() throws Exception {
        DashboardActivity dash = launchSignedIn("logout");
        String email = UserModel.getUser(1L).getEmail();
        MyAccountActivity account = (MyAccountActivity) open(dash, R.id.my_account);
        assertTrue(Screens.visibleTexts(account).containsAll(java.util.Arrays.asList(email, "free", "Log out")));
        click(account, R.id.logout_btn);
        // Logout asks for confirmation first; only pressing OK in that alert leaves the screen.
        WalletTest.ok(WalletTest.waitForAlert("Are you sure you want to log out?"));
        assertEquals(LandingActivity.class, Screens.startNext(10000).getClass());
        // The local tables may be cleared after the screen change, so both conditions are polled
        // together: no user row and no wallets.
        assertTrue(Screens.waitFor(() -> UserModel.getUser(1L) == null && WalletModel.getWallets().isEmpty(), 10000));

        // Signing in again with the same e-mail must refill user row 1 and wallet 1 from the
        // backend.
        Session.signIn(email);
        assertEquals(email, UserModel.getUser(1L).getEmail());
        assertNotNull(WalletModel.getWallet(1L));
    }

    @Test
    public void personalDetailsAreSaved() throws Exception {
        DashboardActivity dash = launchSignedIn("details");
        MyAccountActivity account = (MyAccountActivity) open(dash, R.id.my_account);
        PersonalDetailActivity details = (PersonalDetailActivity) open(account, R.id.personal_info);
        // Each field is changed through its own dialog before the single Save below.
        click(details, R.id.city_wrapper);
        View city = fragmentView(details, "CityDialog");
        ((EditText) city.findViewById(R.id.edit_city)).setText("Lagos");
        click(city, R.id.ok_button);
        click(details, R.id.gender_wrapper);
        click(fragmentView(details, "ChangeGender"), R.id.female);
        click(details, R.id.dob_wrapper);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so month 4 is May, and the stored date checked
        // at the end is 1990-05-03.
        date.updateDate(1990, 4, 3);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A user name with a space is refused and its dialog stays open.
        click(details, R.id.username_wrapper);
        View userName = fragmentView(details, "UserNameDialog");
        ((EditText) userName.findViewById(R.id.edit_city)).setText("a b");
        click(userName, R.id.ok_button);
        assertEquals("The username cannot contain spaces.", ((EditText) userName.findViewById(R.id.edit_city)).getError().toString());
        ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag("UserNameDialog")).dismiss();

        click(details, R.id.save_button);
        // The screen finishes only after saving, so isFinishing is polled.
        assertTrue(Screens.waitFor(details::isFinishing, 10000));
        assertEquals("Saved.", ShadowToast.getTextOfLatestToast());

        // Opened again from the same screen, Personal info shows what was saved; a new city alone keeps the rest.
        PersonalDetailActivity again = (PersonalDetailActivity) open(account, R.id.personal_info);
        assertEquals("Female", ((TextView) again.findViewById(R.id.edit_gender)).getText().toString());
        click(again, R.id.city_wrapper);
        View newCity = fragmentView(again, "CityDialog");
        ((EditText) newCity.findViewById(R.id.edit_city)).setText("Abuja");
        click(newCity, R.id.ok_button);
        click(again, R.id.save_button);
        assertTrue(Screens.waitFor(again::isFinishing, 10000));

        // Opening the settings tab again reloads the profile from the backend.
        account.finish();
        click(dash, R.id.bottom_nav_settings);
        // The reload is asynchronous, so pending work is allowed to finish before the local row is
        // read.
        WalletTest.settle();
        // The stored row is turned into a User so the fields can be compared; the city must be
        // Abuja, while gender and date keep their earlier values.
        User user = UserModel.toUser(UserModel.getUser(1L));
        assertEquals("Abuja", user.getCity());
        assertEquals("Female", user.getGender());
        assertEquals("1990-05-03", user.getDob());
    }

    @Test
    public void changedEmailAndPasswordSignIn() throws Exception {
        DashboardActivity dash = launchSignedIn("change");
        MyAccountActivity account = (MyAccountActivity) open(dash, R.id.my_account);
        String newEmail = Session.newEmail("changed");
        click(account, R.id.change_email);
        View email = fragmentView(account, "EditEmail");
        ((EditText) email.findViewById(R.id.new_email)).setText(newEmail);
        ((EditText) email.findViewById(R.id.new_email_confirmation)).setText(newEmail);
        click(email, R.id.change_button);
        // With both e-mail fields filled but no password, the check fails in the dialog itself, so
        // the toast is there at once without waiting.
        assertEquals("The password cannot be empty.", ShadowToast.getTextOfLatestToast());
        ((EditText) email.findViewById(R.id.password)).setText("not-my-password");
        click(email, R.id.change_button);
        // A wrong password is only caught by the backend, so this toast is awaited.
        assertTrue(Screens.waitFor(() -> "Wrong password.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        ((EditText) email.findViewById(R.id.password)).setText(Session.PASSWORD);
        click(email, R.id.change_button);
        // Success shows first in the local user row and then in the e-mail text on My account.
        assertTrue(Screens.waitFor(() -> newEmail.equals(UserModel.getUser(1L).getEmail()), 10000));
        assertEquals(newEmail, account.email.getText().toString());
        // closed while the request runs, the dialog still stores the change
        String later = Session.newEmail("later");
        click(account, R.id.change_email);
        View again = fragmentView(account, "EditEmail");
        ((EditText) again.findViewById(R.id.new_email)).setText(later);
        ((EditText) again.findViewById(R.id.new_email_confirmation)).setText(later);
        ((EditText) again.findViewById(R.id.password)).setText(Session.PASSWORD);
        // performClick is called directly, so the dismiss on the next line happens while the
        // request is still pending.
        again.findViewById(R.id.change_button).performClick();
        ((DialogFragment) account.getSupportFragmentManager().findFragmentByTag("EditEmail")).dismiss();
        assertTrue(Screens.waitFor(() -> later.equals(UserModel.getUser(1L).getEmail()), 10000));

        click(account, R.id.change_password);
        View password = fragmentView(account, "EditPswd");
        ((EditText) password.findViewById(R.id.password)).setText(Session.PASSWORD);
        ((EditText) password.findViewById(R.id.new_password)).setText("n3w-secret");
        ((EditText) password.findViewById(R.id.new_password_confirmation)).setText("n3w-secret");
        click(password, R.id.change_button);
        assertTrue(Screens.waitFor(() -> "Your password was changed.".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // Signing in with the latest e-mail and the new password shows that both changes reached
        // the backend.
        Session.signIn(later, "n3w-secret");
        assertEquals(later, UserModel.getUser(1L).getEmail());
    }

    @Test
    public void profilePictureFromThePickerSheetIsUploaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file goes in the app's external files folder, so Gallery can list its path and the
        // app can read it for the upload.
        File photo = new File(app.getExternalFilesDir(null), "holiday.jpg");
        // These bytes are the whole file; the upload is compared with them byte for byte.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, (byte) 0xFF, (byte) 0xD9};
        Files.write(photo.toPath(), jpeg);
        // Set before the provider is registered and the screen opens, since Gallery reads this
        // static list on every query.
        Gallery.images = new String[]{photo.getPath()};
        // Registering under the media store authority sends the app's queries for device images to
        // Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);

        DashboardActivity dash = launchSignedIn("picture");
        String email = UserModel.getUser(1L).getEmail();
        MyAccountActivity account = (MyAccountActivity) open(dash, R.id.my_account);
        click(account, R.id.user_icon);
        // The user allows storage access when the system asks.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(account).getLastRequestedPermission().requestedPermissions[0]);
        // Takes the pending started activity off the application's queue.
        shadowOf(app).getNextStartedActivity();
        // Granting the permission on the application and then calling onRequestPermissionsResult
        // by hand plays the user's answer, after which the picker sheet is shown.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        account.onRequestPermissionsResult(shadowOf(account).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        GridView sheet = Screens.find(account.findViewById(R.id.bottomsheet), GridView.class);
        assertEquals("the sheet lists the device's image", 1, sheet.getCount());
        // Clicking the first and only cell picks holiday.jpg, which starts the upload.
        sheet.performItemClick(null, 0, 0);

        // The uploaded file is expected under a name built from the account's e-mail.
        String url = "https://s3.amazonaws.com/example-bucket/profilepics/" + email + "_profile_pic.jpg";
        // A one-slot array lets the lambda keep the last body it fetched; polling stops once a
        // body comes back, giving the upload up to twenty seconds.
        byte[][] uploaded = new byte[1][];
        assertTrue(Screens.waitFor(() -> (uploaded[0] = get(url)) != null, 20000));
        assertArrayEquals(jpeg, uploaded[0]);
    }

    @Test
    public void aSessionTheBackendRefusesEndsAtTheLandingScreen() throws Exception {
        DashboardActivity dash = launchSignedIn("refused");
        String email = UserModel.getUser(1L).getEmail();
        // The account's e-mail is changed on another device.
        assertEquals(200, Session.post("user.php", 16, "email", email, "password",
                Util.saltHashPassword(Session.PASSWORD), "new_email", Session.newEmail("elsewhere")).getInt("response_code"));

        Activity wallet = open(dash, R.id.wallet);
        Activity history = open(wallet, R.id.wallet_history);
        // The history screen must already be finishing when open returns, since the backend
        // refused the session.
        assertTrue(history.isFinishing());
        assertEquals(LandingActivity.class, Screens.startNext(10000).getClass());
        // Ending the session also removes the local user row.
        assertNull(UserModel.getUser(1L));
    }

    // ---------------------------------------------------------------------------------------------

    /** The view of the dialog fragment shown under the tag, once it is there. */
    static View fragmentView(FragmentActivity activity, String tag) {
        // A one-slot array carries the fragment out of the lambda; both the fragment and its view
        // must exist, since a dialog fragment's view appears only after it is attached.
        Fragment[] fragment = new Fragment[1];
        Screens.waitFor(() -> (fragment[0] = activity.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && fragment[0].getView() != null, 10000);
        // The result of waitFor is ignored, so a fragment that never appeared fails here with its
        // tag in the message.
        assertNotNull("no dialog " + tag, fragment[0]);
        return fragment[0].getView();
    }

    /** The body of a GET, or null when it is not a 200. */
    static byte[] get(String url) {
        // Each call builds a new client, and try-with-resources closes the response whether or not
        // its body was read.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // Any other status, and any exception while connecting or reading, gives null, so
            // waitFor keeps polling until the file is there.
            return response.code() == 200 ? response.body().bytes() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The device's media store, holding the images a test puts there. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so a test can set it before Robolectric creates the provider; while it is empty,
         * queries return no rows.
         */
        static String[] images = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the id and path columns are filled, whatever projection is asked for; ids start
            // at 1, so a single image gives one row with id 1 and its path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            for (int i = 0; i < images.length; i++) cursor.addRow(new Object[]{i + 1, images[i]});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the same type.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns no URI, and delete and update report zero
            // rows changed.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
