/*
 * Checks the sweepstakes screens of the app, from the briefing through the entry form, the success
 * and already-registered states, the rules page and sharing. openSweepstakes, press, fill and
 * enter come from SweepstakesTestBase. The entry and its day are kept in preferences read through
 * SRUtils, so a later openSweepstakes in the same test sees what an earlier entry stored.
 * Robolectric records started activities instead of running them, so tests read the recorded
 * intent and build or call the next step themselves.
 */
package com.dalvovo.appname.sweepstakes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvovo.sr.AppConstants.SweepstakesState;
import com.dalvovo.sr.utils.SRUtils;
import com.sr.feedsapp.allclash.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The sweepstakes jobs, each started from the sweepstakes category of the running app. */
public class SweepstakesJobsTest extends SweepstakesTestBase {

    /**
     * Reads the text of the TextView with this id under root as a plain string, dropping any
     * spans.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The part of a text that carries the span of the given type. */
    private static String spanned(TextView view, Class<?> type) {
        // Asserts there is exactly one span of the type over the whole text, then returns the
        // characters it covers; zero spans or two or more spans fail the test.
        Spanned text = (Spanned) view.getText();
        Object[] spans = text.getSpans(0, text.length(), type);
        assertEquals(1, spans.length);
        return text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString();
    }

    @Test
    public void briefingShowsTheTextsEnterOpensTheFormCancelCloses() {
        SweepstakesActivity activity = openSweepstakes();
        TextView briefing = activity.findViewById(R.id.sweepstakesText);

        assertEquals("Fill in your details to enter. One entry per email address.", briefing.getText().toString());
        // Only the last sentence carries the accent color span.
        assertEquals("One entry per email address.", spanned(briefing, ForegroundColorSpan.class));
        Spanned text = (Spanned) briefing.getText();
        assertEquals(SRUtils.getColor(R.color.color_accent),
                text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals("Enter now", text(activity.getWindow().getDecorView(), R.id.sweepstakesOkButton));
        assertEquals("No thanks", text(activity.getWindow().getDecorView(), R.id.sweepstakesCancelButton));

        // The first press swaps the briefing for the form, which also hides the briefing text.
        press(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.registerLayout).getVisibility());
        assertEquals(View.GONE, briefing.getVisibility());

        // A freshly opened screen checks Cancel, which finishes the activity.
        SweepstakesActivity second = openSweepstakes();
        second.findViewById(R.id.sweepstakesCancelButton).performClick();
        assertTrue(second.isFinishing());
    }

    @Test
    public void formIsPrefilledFromTheLastEntryAndSendsOnlyValidEntries() {
        SweepstakesActivity activity = openSweepstakes();
        press(activity);
        CheckBox receive = activity.findViewById(R.id.receiveEmailCheckbox);
        EditText email = activity.findViewById(R.id.emailEdit);
        // A first visit finds no stored entry, so the email field is blank and the email opt-in
        // box starts checked.
        assertEquals("", email.getText().toString());
        assertTrue(receive.isChecked());
        assertEquals("Send me news and offers by email", receive.getText().toString());
        assertEquals("Submit entry", text(activity.getWindow().getDecorView(), R.id.sweepstakesOkButton));

        fill(activity, "Ann", "Lee", "ann@example");
        // This address is refused: the form shows the invalid-email error, the overlay never
        // appears, and no email is stored.
        press(activity);
        assertEquals(activity.getString(R.string.register_invalid_email), email.getError());
        assertEquals(View.GONE, activity.findViewById(R.id.alphaScreen).getVisibility());
        assertEquals("", SRUtils.getPreferenceString("register_email", ""));

        email.setText("ann@example.org");
        receive.setChecked(false);
        press(activity);
        // A valid entry with the box unchecked reaches success.
        waitFor(() -> activity.state == SweepstakesState.SUCCESS);

        // Another day's visit shows the last entry.
        SRUtils.setPreference("sweepstakes_register_date", "2000-01-01");
        SweepstakesActivity next = openSweepstakes();
        press(next);
        assertEquals("Ann", text(next.getWindow().getDecorView(), R.id.nameEdit));
        assertEquals("Lee", text(next.getWindow().getDecorView(), R.id.lastNameEdit));
        assertEquals("ann@example.org", text(next.getWindow().getDecorView(), R.id.emailEdit));
        // The unchecked opt-in is restored as well.
        assertFalse(((CheckBox) next.findViewById(R.id.receiveEmailCheckbox)).isChecked());
    }

    @Test
    public void createdEntryShowsSuccessAndTheSameDayIsAlreadyRegistered() {
        SweepstakesActivity activity = enter("ann@example.org");

        assertEquals(SweepstakesState.SUCCESS, activity.state);
        assertEquals("YOU ARE IN! GOOD LUCK", text(activity.getWindow().getDecorView(), R.id.sweepstakesText));
        assertEquals(View.GONE, activity.findViewById(R.id.alphaScreen).getVisibility());
        // The entry day is stored as today's date in year-month-day form.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()),
                SRUtils.getPreferenceString("sweepstakes_register_date", ""));

        // Reopening on the same day gives the already-registered state, with the OK button hidden.
        SweepstakesActivity again = openSweepstakes();
        assertEquals(SweepstakesState.ALREADY_REGISTERED, again.state);
        assertEquals("You are already registered for this giveaway.",
                text(again.getWindow().getDecorView(), R.id.sweepstakesText));
        assertEquals(View.GONE, again.findViewById(R.id.sweepstakesOkButton).getVisibility());
    }

    @Test
    public void rulesLinkOpensTheRulesWithTitlesAndTexts() {
        SweepstakesActivity activity = openSweepstakes();
        press(activity);
        TextView description = activity.findViewById(R.id.submitDescriptionText);
        // Only the words "official rules" carry the underline that marks the link.
        assertEquals("official rules", spanned(description, UnderlineSpan.class));

        description.performClick();
        // The rules activity is recorded rather than run, started with request code 600, so it is
        // built from the recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(600, started.requestCode);
        SweepstakesRulesActivity rules = Robolectric.buildActivity(SweepstakesRulesActivity.class, started.intent)
                .setup().get();

        assertEquals("OFFICIAL RULES", text(rules.getWindow().getDecorView(), R.id.textViewTitle));
        WebView web = rules.findViewById(R.id.feedWebView);
        // The rules page is HTML built from pairs of an h3 title and its text, with each text
        // followed by two line breaks.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h3>Winter Giveaway</h3>"
                + "Enter now for a chance to win a year of gems.<br><br><h3>Official Rules</h3>"
                + "No purchase necessary. Open to residents aged 18 or older. Void where prohibited.<br><br>"));
    }

    @Test
    public void shareAsksThePermissionThenOpensTheChooserWithMessageAndImage() {
        SweepstakesActivity activity = enter("ann@example.org");
        // The promo image loads asynchronously and has to exist before sharing can write it out.
        waitFor(() -> activity.promoBitmap != null);
        // The phone's media store keeps the image; here a stream stands in for its file.
        Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // Anything written to that content Uri now lands in this stream.
        shadowOf(activity.getContentResolver()).registerOutputStream(image, stored);

        // Without the write permission, pressing asks for it first, and the chooser waits for the
        // result.
        press(activity);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // The permission dialog comes up, not yet the chooser.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivity().getAction());

        // The grant is set on the application before the callback, so any permission check inside
        // the callback finds it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser wraps the send intent, whose text is the share message and whose stream is
        // the stored image's Uri.
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I just entered the Winter Giveaway!", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(image, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Bytes in the stream show the image was written out before the chooser opened.
        assertTrue(stored.size() > 0);
    }
}
