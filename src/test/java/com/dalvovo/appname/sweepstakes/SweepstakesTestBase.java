package com.dalvovo.appname.sweepstakes;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dalvovo.AppTestBase;
import com.dalvovo.appname.MainActivity;
import com.dalvovo.sr.AppConstants.SweepstakesState;
import com.sr.feedsapp.allclash.R;

import org.robolectric.Robolectric;

/** Opens the sweepstakes screen from the running app's categories menu. */
abstract class SweepstakesTestBase extends AppTestBase {

    MainActivity main;

    /** A visit: a tap on the Sweepstakes row of the categories menu. */
    SweepstakesActivity openSweepstakes() {
        if (main == null) {
            main = startApp();
        }
        tapMenuRow(main, 14);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SweepstakesActivity.class, intent).setup().get();
    }

    static void fill(SweepstakesActivity activity, String name, String lastName, String email) {
        ((EditText) activity.findViewById(R.id.nameEdit)).setText(name);
        ((EditText) activity.findViewById(R.id.lastNameEdit)).setText(lastName);
        ((EditText) activity.findViewById(R.id.emailEdit)).setText(email);
    }

    static void press(SweepstakesActivity activity) {
        activity.findViewById(R.id.sweepstakesOkButton).performClick();
    }

    /** A visit that enters: Enter, the form filled, Submit, and the server's answer shown. */
    SweepstakesActivity enter(String email) {
        SweepstakesActivity activity = openSweepstakes();
        press(activity);
        fill(activity, "Ann", "Lee", email);
        press(activity);
        waitFor(() -> activity.state != SweepstakesState.REGISTER);
        return activity;
    }
}
