/*
 * Runs a foreground service that treats screen on and off broadcasts as presses and, when three
 * arrive with gaps under pressIntervalMs, vibrates and texts the saved SOS message plus a map link
 * to up to two saved numbers. onCreate builds the receiver and the location API client,
 * onStartCommand posts the ongoing notification, registers the receiver and connects the client,
 * and onDestroy unregisters and disconnects them. The location comes from the fused provider's
 * last known fix, cached in lastLocation by onConnected and refreshed by buildLocationMessage at
 * send time. The message text and numbers are read from the same preferences file that
 * MainActivity writes.
 */
package com.priletix.sos;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

public class ForegroundService extends Service
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    //get current location
    private Location lastLocation;
    /**
     * Built once in onCreate, connected in onStartCommand and disconnected in onDestroy, so it can
     * be unconnected when a message is built.
     */
    private GoogleApiClient apiClient;

    //sos capable
    private ScreenPressReceiver sosReceiver;
    /**
     * Largest gap between two screen broadcasts that still counts them as one sequence; with 1500,
     * broadcasts at 0, 1000 and 2400 ms trigger, while any gap of 1500 or more restarts the count.
     */
    private int pressIntervalMs = 1500;

    /**
     * Returns the location part of the SMS: a map link with the latest coordinates, a failure text
     * when no fix is known, or null when neither location permission is granted.
     */
    private String buildLocationMessage() {
        String curLoc=null;
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // An unconnected client throws, so the fix cached at the last query stands in for it.
            if (apiClient.isConnected()) {
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            }

            if (lastLocation != null) {
                // For latitude 48.1 and longitude 11.5 the link ends in "?ll=48.1,11.5".
                curLoc = getString(R.string.my_current_location) + " http://maps.google.com/?ll=" + String.valueOf(lastLocation.getLatitude()) + "," + String.valueOf(lastLocation.getLongitude());
            }else{
                curLoc = getString(R.string.fail_to_get_location);
            }
        }
        return curLoc;
    }

    /**
     * Suspension is ignored; while unconnected, buildLocationMessage uses whatever lastLocation
     * already holds.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Only caches the fix; buildLocationMessage queries it again at send time while connected.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

            if (lastLocation != null) {
            }
        }
    }

    /**
     * Failure is ignored, so if no fix was ever cached, messages carry the failure text instead of
     * a link.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it runs only through start and stop
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //SOS feature
        sosReceiver = new ScreenPressReceiver();

        //Get current location
        if(apiClient == null) {
            // The service itself is both the connection and the failure callback, and the null
            // check keeps a single client per instance.
            apiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        //close SOS feature
        unregisterReceiver(sosReceiver);

        //stop get current location
        apiClient.disconnect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final Intent activityIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP makes a tap on the notification return to an existing
        // MainActivity instead of stacking a new one.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingActivityIntent = PendingIntent.getActivity(this,
                (int) System.currentTimeMillis(), activityIntent, 0);

        int notificationId = 101;
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_add_alert)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_hint))
                .setOngoing(true)
                .setContentIntent(pendingActivityIntent).build();
        // Promotes the service to the foreground, with the ongoing notification shown while it
        // runs.
        startForeground(notificationId, notification);

        //SOS
        IntentFilter filter = new IntentFilter();
        // Screen on and off are delivered only to receivers registered in code, which is why
        // registration happens here; each power press flips the screen, so each one produces a
        // broadcast.
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(sosReceiver, filter);

        //get current location
        apiClient.connect();

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    /**
     * Counts presses across broadcasts in pressCount and lastPressTime, which live in this one
     * instance; being an inner class, it reads pressIntervalMs and calls buildLocationMessage of
     * the service.
     */
    public class ScreenPressReceiver extends BroadcastReceiver {

        private int pressCount=0;
        private long lastPressTime=0;

        @Override
        public void onReceive(Context context, Intent intent) {
            long curMs = System.currentTimeMillis();
            //if pressed within interval, increment counter
            if(curMs-lastPressTime < pressIntervalMs){
                pressCount++;
            }else {
                //if not counter restart to 1;
                pressCount=1;
            }
            // Updating the time on every broadcast measures each gap from the previous press, not
            // from the first one.
            lastPressTime=curMs;

            //if pressed 3 or more times, send the SOS message
            if(pressCount >= 3) {
                Vibrator myVib=(Vibrator)getApplicationContext().getSystemService(
                        VIBRATOR_SERVICE);
                // A 500 ms vibration tells the user the SOS was triggered.
                myVib.vibrate(500);

                SharedPreferences sPrefs = context.getSharedPreferences("com.priletix.sos.pref", MODE_PRIVATE);
                // Falls back to the default message resource when the user never saved one.
                String msg = sPrefs.getString("sos_msg",getString(R.string.setting_sos_msg));
                String phoneNum1 = sPrefs.getString("phone_num_1","");
                String phoneNum2 = sPrefs.getString("phone_num_2","");

                String buildMsg = msg+" "+buildLocationMessage();
                SmsManager smsManager = SmsManager.getDefault();
                ArrayList<String> parts = smsManager.divideMessage(buildMsg);
                // Empty numbers are skipped; each filled slot gets the same text, split into as many
                // SMS as it needs, and no sent or delivery result is tracked.
                if(phoneNum1!=null && !phoneNum1.equals("")) {
                    smsManager.sendMultipartTextMessage(phoneNum1, null, parts, null, null);
                }
                if(phoneNum2!=null && !phoneNum2.equals("")) {
                    smsManager.sendMultipartTextMessage(phoneNum2, null, parts, null, null);
                }

                //send message clear all data waiting for next trigger
                pressCount = 0;
                // With lastPressTime at 0, the next gap far exceeds pressIntervalMs, so counting
                // restarts at 1 and three new presses are needed for another SOS.
                lastPressTime=0;
            }
        }
    }
}
