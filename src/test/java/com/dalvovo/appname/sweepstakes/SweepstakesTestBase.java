package com.dalvovo.appname.sweepstakes;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dalvovo.AppTestBase;
import com.dalvovo.appname.MainActivity;
import com.dalvovo.sr.AppConstants.SweepstakesState;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.entities.Category;
import com.sr.feedsapp.allclash.R;

import org.robolectric.Robolectric;

/** Opens the sweepstakes screen from the running app, as its category menu does. */
abstract class SweepstakesTestBase extends AppTestBase {

    MainActivity main;

    /** A visit: the type-14 category of the session's publisher through MainActivity.openCategory. */
    SweepstakesActivity openSweepstakes() {
        if (main == null) {
            main = startApp();
        }
        for (Category category : DalvoVo.getSession().publisher.categories) {
            if (category.type == 14) {
                main.openCategory(category);
            }
        }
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
