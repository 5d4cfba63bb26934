/*
 * Drives ForegroundService through Robolectric. The service is started with the exact intent that
 * MainActivity's toggle sends, then fed screen-off and screen-on broadcasts. The tests check its
 * foreground notification, its receiver registration, the vibration, and the multipart SMS that
 * ShadowSmsManager captures. Preferences are shared through MainActivityTest.prefs(), and the
 * last-sent SMS record is cleared before every test, so a null text means nothing was sent.
 */
package com.priletix.sos;

import static com.priletix.sos.MainActivityTest.nextStartedService;
import static com.priletix.sos.MainActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import com.android.internal.telephony.ISms;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The record of the last multipart send is read by every check here, which is why setUp clears
     * it first.
     */
    private final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

    @Before
    public void setUp() {
        sms.clearLastSentMultipartTextMessageParams();
        // Robolectric has no SMS service, which divideMessage asks for the default subscription.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
    }

    /** Starts the service with the intent that the toggle sends. */
    private ServiceController<ForegroundService> startFromToggle() {
        // The click makes MainActivity start the service. Its intent is then taken back from the
        // application shadow, so the service under test gets the same extras and component the app
        // used; startCommand passes flags 0 and start id 1.
        Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.setting_sos_toggle).performClick();
        return Robolectric.buildService(ForegroundService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private void screenEvents(int count) {
        for (int i = 0; i < count; i++) {
            // Events alternate starting with screen off, so a count of 3 sends off, on, off.
            // Idling the main looper after each one delivers that broadcast before the next is
            // sent, so the receiver sees every event separately.
            app.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String lastText() {
        // The parts are joined back into one string so a message split for length compares whole
        // against the expected text.
        return sms.getLastSentMultipartTextMessageParams() == null ? null
                : String.join("", sms.getLastSentMultipartTextMessageParams().getParts());
    }

    @Test
    public void serviceShowsOngoingNotificationAndListensUntilStopped() {
        ServiceController<ForegroundService> service = startFromToggle();

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(R.drawable.ic_stat_add_alert, notification.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_hint), notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Exactly one receiver listens for both screen actions while the service runs, and
        // destroying the service removes it.
        assertEquals(1, screenReceivers());

        service.destroy();
        assertEquals(0, screenReceivers());
    }

    private long screenReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver instanceof ForegroundService.ScreenPressReceiver
                        && r.intentFilter.hasAction(Intent.ACTION_SCREEN_ON)
                        && r.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF))
                .count();
    }

    @Test
    public void threeQuickScreenEventsVibrateAndTextTheMessageWithTheLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The message is longer than one SMS, so divideMessage has to split it, which the check on
        // the number of parts confirms.
        String longMsg = "Help! I fell on the path by the river and cannot walk; please call an ambulance and "
                + "come to me now. My phone is low on battery, so text back rather than call me.";
        prefs().edit().putString("sos_msg", longMsg).putString("phone_num_1", "111").commit();
        startFromToggle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(-2.25);
        // The fix needs a time because the location stub keeps the newest fix by time across all
        // providers; here it is the only fix set.
        fix.setTime(1000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        screenEvents(3);

        // The vibrator shadow records the duration of the last vibration.
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("111", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertTrue(sms.getLastSentMultipartTextMessageParams().getParts().size() > 1);
        // Expected text: the stored message, a space, the my_current_location string, then a maps
        // link built from the latitude and longitude, here "48.5,-2.25".
        assertEquals(longMsg + " " + app.getString(R.string.my_current_location)
                + " http://maps.google.com/?ll=48.5,-2.25", lastText());
    }

    @Test
    public void locationTextFailsWithoutAFixAndIsNullWithoutPermission() {
        // No sos_msg is stored, so the default setting_sos_msg string is sent, and phone_num_2 is
        // the only number set.
        prefs().edit().putString("phone_num_2", "222").commit();
        startFromToggle();

        screenEvents(3);
        assertEquals("222", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // Without the location permission the location part is the literal "null" appended to the
        // message.
        assertEquals(app.getString(R.string.setting_sos_msg) + " null", lastText());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission but no last known fix on any provider, the location lookup returns
        // null and the fail_to_get_location string is used.
        screenEvents(3);
        assertEquals(app.getString(R.string.setting_sos_msg) + " "
                + app.getString(R.string.fail_to_get_location), lastText());
    }

    @Test
    public void aTriggerBeforeTheLocationClientConnectsStillSends() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs().edit().putString("phone_num_1", "111").commit();
        // Only create() runs, with no start command. The receiver is built by hand and called
        // directly, so no broadcast or looper is involved and the send happens synchronously.
        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().get();
        ForegroundService.ScreenPressReceiver receiver = service.new ScreenPressReceiver();
        // Three screen-off events in a row trigger a send just as alternating events do, so only
        // the count of events matters.
        for (int i = 0; i < 3; i++) {
            receiver.onReceive(service, new Intent(Intent.ACTION_SCREEN_OFF));
        }
        assertEquals(app.getString(R.string.setting_sos_msg) + " "
                + app.getString(R.string.fail_to_get_location), lastText());
    }

    @Test
    public void slowEventRestartsTheCountAndEachSendNeedsThreeFreshEvents() throws Exception {
        prefs().edit().putString("phone_num_1", "111").commit();
        startFromToggle();

        screenEvents(2);
        // A 1600 ms gap restarts the count. The two events after it leave the count at 2, so
        // nothing is sent until the fifth event makes it 3.
        Thread.sleep(1600);
        screenEvents(2);
        assertNull(lastText());
        screenEvents(1);
        assertTrue(lastText().startsWith(app.getString(R.string.setting_sos_msg)));

        // After a send the count starts again from zero, so two further events send nothing.
        sms.clearLastSentMultipartTextMessageParams();
        screenEvents(2);
        assertNull(lastText());
    }

    @Test
    public void bootStartsTheServiceOnlyWhenItWasSwitchedOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Without service_run stored, the boot broadcast starts no service.
        assertNull(nextStartedService());

        // commit() writes synchronously, so the boot receiver reads true on the next broadcast.
        prefs().edit().putBoolean("service_run", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ForegroundService.class.getName(), nextStartedService());
    }
}
