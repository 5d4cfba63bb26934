/*
 * On each broadcast it receives, starts ForegroundService only when the "service_run" flag that
 * MainActivity writes is true, so the SOS listener resumes.
 */
package com.priletix.sos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {

    private SharedPreferences prefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        prefs = context.getSharedPreferences("com.priletix.sos.pref", Context.MODE_PRIVATE);
        // Defaults to false, so nothing starts before the toggle has ever been switched on.
        boolean isServiceRun = prefs.getBoolean("service_run", false);
        if (isServiceRun) {
            Intent serviceIntent =  new Intent(context,ForegroundService.class);
            context.startService(serviceIntent);
        }
    }
}
