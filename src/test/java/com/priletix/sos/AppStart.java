/*
 * Launches the app's launcher activity from the manifest under Robolectric and prints one line for
 * each view in its window that has an app resource id. For a toggle the line shows its checked
 * state, and for other text views it shows their text.
 */
package com.priletix.sos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: does Android's part of launching the app (the manifest's launcher
 * activity, created and resumed under Robolectric) and prints each view with an id.
 * Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the launcher activity declared in the manifest, so this
        // keeps working if that activity is renamed or replaced.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() drives the activity through create, start and resume and makes it visible, so
        // the layout is inflated and filled before it is printed.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + " ("
                + activity.getTitle() + "):");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // App resource ids start with 0x7f, while framework ids are far lower and views without an
        // id have -1, so only the app's own views are printed.
        if (view.getId() > 0x7f000000) { // ids of the app and its libraries
            // CompoundButton is tested first because it is itself a TextView, and for a toggle the
            // checked state is what matters.
            String state = view instanceof CompoundButton
                    ? "checked=" + ((CompoundButton) view).isChecked()
                    : view instanceof TextView ? "text=\"" + ((TextView) view).getText() + "\"" : "";
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + " ["
                    + view.getClass().getSimpleName() + "] " + state);
        }
        // Children are visited depth first after their parent, so the lines follow the order of
        // the layout tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
