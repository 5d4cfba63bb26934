/*
 * Settings screen for the SOS feature: it requests contacts, SMS and location permissions, edits
 * the message and two phone numbers, and starts or stops ForegroundService through a toggle. All
 * values go to the preferences file that the service and BootReceiver read, with "service_run"
 * recording the toggle state. onCreate restarts the service when that flag is set but no instance
 * is running, and sets the toggle from the running state. Numbers come from the contact picker
 * through onActivityResult with request codes 1 and 2, or from manual edits, and are saved on
 * focus loss and in onPause. A banner ad is also loaded.
 */
package com.priletix.sos;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends AppCompatActivity {

    private ToggleButton sosToggle;
    private EditText sosMsgInput;
    private EditText phoneNum1Input;
    private EditText phoneNum2Input;
    private ImageButton phoneNum1DeleteButton;
    private ImageButton phoneNum2DeleteButton;

    private SharedPreferences prefs;

    AdView adView;

    /**
     * Scans the running services and returns true at the first whose class name matches
     * serviceClass, false when none does.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the contact picker limited to phone entries; code is 1 or 2 and comes back in
     * onActivityResult to choose the slot that receives the number.
     */
    private void pickContact(int code) {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                Uri.parse("content://contacts"));
        contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(contactPickerIntent, code);
        return;
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent intent) {

        String phoneNum;

        // Codes 1 and 2 match the slots passed to pickContact; a cancelled pick leaves both the
        // field and the stored value unchanged.
        if(reqCode==1 || reqCode==2) {
            if (resultCode == RESULT_OK) {
                Uri contactUri = intent.getData();
                String[] projection = {Phone.NUMBER};
                // Projects only the NUMBER column of the picked phone row, so the first row holds
                // the chosen number.
                Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
                cursor.moveToFirst();
                int column = cursor.getColumnIndex(Phone.NUMBER);
                phoneNum = cursor.getString(column);
                cursor.close();

                if (reqCode == 1) {
                    // Both the preference and the field are updated, so a later focus-loss or
                    // onPause save writes the same number again.
                    prefs.edit().putString("phone_num_1", phoneNum).commit();
                    phoneNum1Input.setText(phoneNum);
                } else if (reqCode == 2) {
                    prefs.edit().putString("phone_num_2", phoneNum).commit();
                    phoneNum2Input.setText(phoneNum);
                }
            }
        }

    }

    @Override
     protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // Requests a banner ad into the layout's adView.
        adView = this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        //need permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED){
            // Asks for all three at once when any one is missing; coarse location is not
            // requested, though the service accepts either location permission.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.SEND_SMS,
                    Manifest.permission.ACCESS_FINE_LOCATION},3);
        }

        //init settings
        prefs = this.getApplication().getSharedPreferences("com.priletix.sos.pref", MODE_PRIVATE);

        //on first launch set service run to false, otherwise restart the service if it should run
        boolean first_time = prefs.getBoolean("first_time", true);
        if(first_time) {
            // Writes service_run false and clears first_time in one commit, so later launches take
            // the restart branch.
            prefs.edit().putBoolean("service_run",false).putBoolean("first_time", false).commit();
        }else{
            boolean isServiceRun = prefs.getBoolean("service_run",false);
            // Restarts the service when the saved toggle says it should run but the system has no
            // instance of it.
            if(isServiceRun &&
                !this.isServiceRunning(ForegroundService.class)) {
                this.startService(new Intent(this,ForegroundService.class));
                prefs.edit().putBoolean("service_run", true).commit();
            }
        }

        //sos toggle button
        sosToggle = findViewById(R.id.setting_sos_toggle);
        // The toggle follows whether the service actually runs, not the preference, and is set
        // before its listener is attached, so this setChecked starts or stops nothing.
        if(this.isServiceRunning(ForegroundService.class)){
            sosToggle.setChecked(true);
        }else{
            sosToggle.setChecked(false);
        }

        sosToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each change also writes service_run, which BootReceiver and the next onCreate read.
        if (isChecked) {
            Intent serviceIntent = new Intent(MainActivity.this, ForegroundService.class);
            MainActivity.this.startService(serviceIntent);
            prefs.edit().putBoolean("service_run", true).commit();
        }else{
            Intent serviceIntent = new Intent(MainActivity.this, ForegroundService.class);
            MainActivity.this.stopService(serviceIntent);
            prefs.edit().putBoolean("service_run", false).commit();
        }
    }
        });

        //value is saved when an editor action is performed
        sosMsgInput = findViewById(R.id.sos_msg);
        sosMsgInput.setText(prefs.getString("sos_msg", getString(R.string.setting_sos_msg)));
        sosMsgInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only these four editor actions save; returning false leaves the action
                // unconsumed, so its default handling still runs.
                if(actionId==EditorInfo.IME_ACTION_DONE ||
                   actionId==EditorInfo.IME_ACTION_NEXT ||
                   actionId==EditorInfo.IME_ACTION_GO ||
                   actionId==EditorInfo.IME_ACTION_PREVIOUS){
                    prefs.edit().putString("sos_msg",sosMsgInput.getText().toString()).commit();
                }
                return false;
            }
        });

        //on focus pick a contact number, on focus loss save the number
        phoneNum1Input = findViewById(R.id.phoneNum1);
        phoneNum1Input.setText(prefs.getString("phone_num_1", ""));
        phoneNum1Input.setOnFocusChangeListener(new  View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus opens the picker for slot 1; losing focus saves what the field
                // holds, which keeps manual edits too.
                if(hasFocus) {
                    pickContact(1);
                }else{
                    prefs.edit().putString("phone_num_1", phoneNum1Input.getText().toString()).commit();
                }
            }
        });

        phoneNum2Input = findViewById(R.id.phoneNum2);
        phoneNum2Input.setText(prefs.getString("phone_num_2", ""));
        phoneNum2Input.setOnFocusChangeListener(new  View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // Same handling for slot 2, with request code 2 routing the picked number back
                    // to this field.
                    pickContact(2);
                }else{
                    prefs.edit().putString("phone_num_2", phoneNum2Input.getText().toString()).commit();
                }
            }
        });

        //to delete contact information and update UI
        phoneNum1DeleteButton = findViewById(R.id.phoneNum1DeleteButton);
        phoneNum1DeleteButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // An empty string makes the service skip this slot when sending.
                    prefs.edit().putString("phone_num_1", "").commit();
                    phoneNum1Input.setText("");
            }
        });

        phoneNum2DeleteButton = findViewById(R.id.phoneNum2DeleteButton);
        phoneNum2DeleteButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putString("phone_num_2", "").commit();
                phoneNum2Input.setText("");
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves all three fields so edits without an editor action or focus loss are kept; this
        // also runs when the contact picker covers the activity.
        prefs.edit().putString("phone_num_1", phoneNum1Input.getText().toString()).commit();
        prefs.edit().putString("phone_num_2", phoneNum2Input.getText().toString()).commit();
        prefs.edit().putString("sos_msg", sosMsgInput.getText().toString()).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the request code 3 sent from onCreate reaches this case; the service checks
            // location permission again each time it builds a message.
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                return;
            }

        }
    }

}
