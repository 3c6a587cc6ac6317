/*
 * Drives the sweepstakes screen as a user would and checks what each action leaves behind: the
 * order in which form fields are validated, the state each server answer leads to, how long a
 * stored entry date counts, the share button's permission flow, and the Sweepstakes parcel round
 * trip. Visits come from the base-class helpers: openSweepstakes taps the categories menu, press
 * clicks the OK button, fill sets the three fields, and enter does all of these, then waits until
 * the state leaves REGISTER. The inherited server is stopped and restarted within one test, so
 * that test's steps must stay in order.
 */
package com.dalvovo.appname.sweepstakes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;

import com.dalvovo.sr.AppConstants.SweepstakesState;
import com.dalvovo.sr.utils.SRUtils;
import com.example.api.StandInServer;
import com.sr.feedsapp.allclash.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The rules the sweepstakes jobs rest on. */
public class SweepstakesRulesTest extends SweepstakesTestBase {

    /**
     * One-permission array used both to report the denial to onRequestPermissionsResult and to
     * grant the permission, so both name the same permission.
     */
    private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void validationStopsAtTheFirstBadFieldAndSendsNothing() {
        SweepstakesActivity activity = openSweepstakes();
        // This first press takes the screen to the form; every later press submits the form.
        press(activity);
        EditText name = activity.findViewById(R.id.nameEdit);
        EditText lastName = activity.findViewById(R.id.lastNameEdit);
        EditText email = activity.findViewById(R.id.emailEdit);
        String required = activity.getString(R.string.register_field_required);

        // A name of one space still gets the required error, so whitespace-only input counts as
        // empty. Only the first failing field, in name, last name, email order, is marked, which
        // is why the other two stay null.
        fill(activity, " ", "", "");
        press(activity);
        assertEquals(required, name.getError());
        assertNull(lastName.getError());
        assertNull(email.getError());

        name.setText("Ann");
        press(activity);
        assertEquals(required, lastName.getError());
        assertNull(email.getError());

        lastName.setText("Lee");
        press(activity);
        assertEquals(required, email.getError());

        // With no @, the address passes the required check but fails the format check, which has
        // its own message.
        email.setText("ann.example.org");
        press(activity);
        assertEquals(activity.getString(R.string.register_invalid_email), email.getError());

        // After four rejected submits nothing was sent: the state is still REGISTER, alphaScreen
        // never became visible, and no name was saved to preferences.
        assertEquals(SweepstakesState.REGISTER, activity.state);
        assertEquals(View.GONE, activity.findViewById(R.id.alphaScreen).getVisibility());
        assertEquals("", SRUtils.getPreferenceString("register_name", ""));
    }

    @Test
    public void eachAnswerOfTheServerHasItsState() throws Exception {
        // The first entry succeeds. The server keys entries by lower-cased email, so the
        // upper-case variant below is refused as already registered.
        assertEquals(SweepstakesState.SUCCESS, enter("ann@example.org").state);
        // Only a created entry stores the day: cleared here, it stays clear through the failures.
        SRUtils.setPreference("sweepstakes_register_date", "2000-01-01");

        assertEquals(SweepstakesState.ALREADY_REGISTERED, enter("ANN@example.org").state);

        // With the contest end one second in the past, the server answers contest_ended before it
        // looks at the email.
        server.setContestEnd(System.currentTimeMillis() - 1000);
        assertEquals(SweepstakesState.CONTEST_ENDED, enter("bob@example.org").state);

        // The port is kept so the restarted server listens where the app already points. While the
        // server is stopped the request cannot connect, and the screen falls back to SERVER_ERROR
        // with alphaScreen hidden again.
        int port = server.port();
        server.stop();
        SweepstakesActivity noAnswer = enter("bob@example.org");
        assertEquals(SweepstakesState.SERVER_ERROR, noAnswer.state);
        assertEquals(View.GONE, noAnswer.findViewById(R.id.alphaScreen).getVisibility());

        // A new server does not know the app's token: 401 token_expired.
        server = StandInServer.start(port);
        assertEquals(SweepstakesState.SERVER_ERROR, enter("bob@example.org").state);

        assertEquals("2000-01-01", SRUtils.getPreferenceString("sweepstakes_register_date", ""));
    }

    @Test
    public void anEntryCountsUntilTheEndOfItsDay() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        long day = 24 * 3600 * 1000L;
        // Yesterday, today, tomorrow and an unparsable value. A stored date of today or later
        // opens the screen as already registered. An earlier date or an unreadable one starts at
        // BRIEFING.
        String[] dates = {format.format(new Date(System.currentTimeMillis() - day)), format.format(new Date()),
                format.format(new Date(System.currentTimeMillis() + day)), "not a date"};
        SweepstakesState[] states = {SweepstakesState.BRIEFING, SweepstakesState.ALREADY_REGISTERED,
                SweepstakesState.ALREADY_REGISTERED, SweepstakesState.BRIEFING};
        for (int i = 0; i < dates.length; i++) {
            SRUtils.setPreference("sweepstakes_register_date", dates[i]);
            // Each pass opens a fresh visit, so the preference is read again. The date string is
            // the assertion message, so a failure names its case.
            assertEquals(dates[i], states[i], openSweepstakes().state);
        }
    }

    @Test
    public void shareAsksAgainAfterADenialAndOnceAtATime() {
        SweepstakesActivity activity = openSweepstakes();
        // After openConfirmation the OK button shares. Without the write permission it first
        // requests that permission.
        activity.openConfirmation();

        press(activity);
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        // A denial reported here must not go on to start the chooser.
        activity.onRequestPermissionsResult(0, WRITE, new int[]{PackageManager.PERMISSION_DENIED});
        // Only the permission dialog came up: no chooser after the denial.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Granted now: the next press goes straight to the chooser, text only while no image loaded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        press(activity);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the SEND intent in its EXTRA_INTENT extra, so the text and stream are
        // read from that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I just entered the Winter Giveaway!", send.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(send.hasExtra(Intent.EXTRA_STREAM));

        // While the chooser is open, another press starts nothing. Once its RESULT_OK comes back,
        // sharing is allowed again.
        press(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        press(activity);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void parcelKeepsEveryFieldInItsPlace() throws Exception {
        // Each instance field is set to its own name, so a field that is dropped or written and
        // read out of order ends up with another name or a default, and the assertion names it.
        // This works only while every instance field is a String; a field of any other type makes
        // field.set throw IllegalArgumentException.
        Sweepstakes sweepstakes = new Sweepstakes();
        Field[] fields = Sweepstakes.class.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            if (!Modifier.isStatic(field.getModifiers())) {
                field.set(sweepstakes, field.getName());
            }
        }
        Parcel parcel = Parcel.obtain();
        sweepstakes.writeToParcel(parcel, 0);
        // Rewinding is required because after writing the position sits at the end, and
        // createFromParcel would read nothing.
        parcel.setDataPosition(0);
        Sweepstakes copy = Sweepstakes.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        for (Field field : fields) {
            if (!Modifier.isStatic(field.getModifiers())) {
                assertEquals(field.getName(), field.get(copy));
            }
        }
    }
}
