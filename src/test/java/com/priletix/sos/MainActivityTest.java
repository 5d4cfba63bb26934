/*
 * Tests MainActivity's first and later launches, its permission request, the SOS toggle that
 * starts and stops ForegroundService, and how the message and the two phone numbers are stored
 * from editor actions, focus changes, contact picks, delete buttons and pause. Every check reads
 * the app's private preferences through prefs(). Each test starts from an empty file, because
 * Robolectric gives each test a fresh application. ASKED, prefs() and nextStartedService() are
 * package-visible so ForegroundServiceTest can reuse them.
 */
package com.priletix.sos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The order matters: the request is compared with assertArrayEquals, which checks position as
     * well as content.
     */
    static final String[] ASKED = {Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS,
            Manifest.permission.ACCESS_FINE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();

    static SharedPreferences prefs() {
        // The tests expect the app to read and write this same file; under another name they would
        // see none of its values.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.priletix.sos.pref", Context.MODE_PRIVATE);
    }

    /** The class of the next service that the app started, or null when it started none. */
    static String nextStartedService() {
        // getNextStartedService removes the intent it returns, so each call yields the next start.
        // A null therefore means no start since the last call.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    private static ActivityController<MainActivity> launch() {
        // setup() runs create, start and resume, so all launch work is finished before a test
        // checks anything.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void firstLaunchShowsScreenAsksPermissionsAndStoresFlags() {
        MainActivity activity = launch().get();

        assertNotNull(activity.findViewById(R.id.adView));
        assertFalse(((ToggleButton) activity.findViewById(R.id.setting_sos_toggle)).isChecked());
        assertEquals(activity.getString(R.string.setting_sos_msg), text(activity, R.id.sos_msg));
        assertNotNull(activity.findViewById(R.id.phoneNum1DeleteButton));
        assertNotNull(activity.findViewById(R.id.phoneNum2DeleteButton));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(ASKED, request.requestedPermissions);
        // The defaults are true, so these checks pass only if the activity actually stored false,
        // not merely because the key is missing.
        assertFalse(prefs().getBoolean("service_run", true));
        assertFalse(prefs().getBoolean("first_time", true));
        assertNull(nextStartedService());
    }

    @Test
    public void grantedPermissionsAreNotAskedAgain() {
        shadowOf(app).grantPermissions(ASKED);
        assertNull(shadowOf(launch().get()).getLastRequestedPermission());
    }

    @Test
    public void laterLaunchRestartsTheServiceOnlyWhenItShouldRunAndDoesNot() {
        // first_time false makes this a later launch, and service_run true means the service
        // should run.
        prefs().edit().putBoolean("first_time", false).putBoolean("service_run", true).commit();
        launch();
        assertEquals(ForegroundService.class.getName(), nextStartedService());

        // Once the activity manager reports the service as running, a further launch starts
        // nothing but still shows the toggle checked.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ForegroundService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        MainActivity activity = launch().get();
        assertNull(nextStartedService());
        assertTrue(((ToggleButton) activity.findViewById(R.id.setting_sos_toggle)).isChecked());
    }

    @Test
    public void toggleStartsAndStopsTheServiceAndStoresIt() {
        ToggleButton toggle = launch().get().findViewById(R.id.setting_sos_toggle);

        toggle.performClick();
        assertEquals(ForegroundService.class.getName(), nextStartedService());
        assertTrue(prefs().getBoolean("service_run", false));

        toggle.performClick();
        assertEquals(ForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs().getBoolean("service_run", true));
    }

    @Test
    public void messageIsStoredOnItsEditorActionsAndOnPause() {
        ActivityController<MainActivity> controller = launch();
        EditText msg = controller.get().findViewById(R.id.sos_msg);
        // These four IME actions store the message; the check that follows shows that
        // IME_ACTION_SEARCH does not.
        int[] storing = {EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_NEXT,
                EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_PREVIOUS};
        for (int action : storing) {
            msg.setText("help " + action);
            msg.onEditorAction(action);
            assertEquals("help " + action, prefs().getString("sos_msg", null));
        }
        msg.setText("not stored");
        msg.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The SEARCH action left the stored message at the last value stored by an action, which
        // was the PREVIOUS one.
        assertEquals("help " + EditorInfo.IME_ACTION_PREVIOUS, prefs().getString("sos_msg", null));

        // Pausing stores the current text even though no editor action stored it, and a new launch
        // reads it back into the field.
        controller.pause();
        assertEquals("not stored", prefs().getString("sos_msg", null));
        assertEquals("not stored", text(launch().get(), R.id.sos_msg));
    }

    @Test
    public void focusPicksAContactAndStoresItsNumberAndFocusLossStoresTyping() {
        // The picked contact is data row 7. The cursor is registered for that exact uri with a
        // single NUMBER column, so the activity's query on the returned uri yields "555 0107".
        Uri contact = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7");
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Collections.singletonList(ContactsContract.CommonDataKinds.Phone.NUMBER));
        row.setResults(new Object[][]{{"555 0107"}});
        shadowOf(app.getContentResolver()).setCursor(contact, row);
        MainActivity activity = launch().get();
        EditText num1 = activity.findViewById(R.id.phoneNum1);
        EditText num2 = activity.findViewById(R.id.phoneNum2);

        // Focusing a number field opens the phone contact picker, with request code 2 for the
        // second field and 1 for the first.
        num2.requestFocus();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.intent.getType());
        // receiveResult delivers RESULT_OK with the contact uri to the activity for the pending
        // request, which fills the field and stores the number.
        shadowOf(activity).receiveResult(pick.intent, MainActivity.RESULT_OK, new Intent().setData(contact));
        assertEquals("555 0107", num2.getText().toString());
        assertEquals("555 0107", prefs().getString("phone_num_2", null));

        num1.requestFocus();
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        num1.setText("112");
        // Losing focus stores typed text, so "112" is saved without a contact pick and a new
        // launch shows it.
        num1.clearFocus();
        assertEquals("112", prefs().getString("phone_num_1", null));
        assertEquals("112", text(launch().get(), R.id.phoneNum1));
    }

    @Test
    public void deleteButtonsEmptyTheirNumber() {
        prefs().edit().putString("phone_num_1", "111").putString("phone_num_2", "222").commit();
        MainActivity activity = launch().get();

        activity.findViewById(R.id.phoneNum1DeleteButton).performClick();
        assertEquals("", text(activity, R.id.phoneNum1));
        // The cleared number is stored as an empty string rather than removed, as the null default
        // shows, and the other number stays untouched.
        assertEquals("", prefs().getString("phone_num_1", null));
        assertEquals("222", prefs().getString("phone_num_2", null));

        activity.findViewById(R.id.phoneNum2DeleteButton).performClick();
        assertEquals("", text(activity, R.id.phoneNum2));
        assertEquals("", prefs().getString("phone_num_2", null));
    }

    private static String text(MainActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
