/*
 * Runs a sweepstakes screen driven by the state field. showState() redraws the shared views for
 * the current state, and each transition sets state and calls showState() again. The flow goes
 * from the briefing to the form; submit() then validates and saves the input, starts a promo image
 * download and posts the entry as JSON through the Volley queue. The HTTP status goes to
 * evaluateResponse(), which picks success, already registered, contest ended or server error. On
 * success the day is stored for isAlreadyRegistered(), and sharing goes through a permission check
 * and a share chooser.
 */
package com.dalvovo.appname.sweepstakes;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.sr.feedsapp.allclash.R;
import com.dalvovo.sr.AppConstants;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.derived.BaseActivity;
import com.dalvovo.sr.derived.SRProgressBar;
import com.dalvovo.sr.utils.SRUtils;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the views found once in onCreate() and reused by every state. showState() turns the state
 * field into what is shown on screen.
 */
public class SweepstakesActivity extends BaseActivity {

    private ImageView alphaScreen;
    private ImageView headerImageView;
    private ImageView iconImageView;
    private TextView sweepstakesText;
    private LinearLayout registerLayout;
    private ImageView registerIconImageView;
    private EditText nameEdit;
    private EditText lastNameEdit;
    private EditText emailEdit;
    private AppCompatCheckBox receiveEmailCheckbox;
    private TextView submitDescriptionText;
    private Button okButton;
    private Button cancelButton;
    private SRProgressBar registerSpinner;
    /**
     * Guards the share button against repeated taps. It is set true when a share starts and
     * cleared when the permission is refused or the chooser returns with request code 700.
     */
    private boolean shareInProgress;

    /**
     * Starts at BRIEFING. Each method in this class that changes it calls showState() right after,
     * so the screen follows it.
     */
    AppConstants.SweepstakesState state = AppConstants.SweepstakesState.BRIEFING;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.debug("onCreate()");

        // The layout must be set before the findViewById() calls below, or those lookups return
        // null.
        setContentView(R.layout.activity_sweepstakes);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setStatusBarColor(SRUtils.getColor(R.color.status_bar_color));

        headerImageView = findViewById(R.id.sweepstakesHeaderImageView);
        iconImageView = findViewById(R.id.sweepstakesIconImageView);
        sweepstakesText = findViewById(R.id.sweepstakesText);
        sweepstakesText.setTypeface(SRUtils.getTypeface("Roboto-Medium.ttf"));

        alphaScreen = findViewById(R.id.alphaScreen);
        // The empty listener makes the overlay clickable. While it is visible during the request,
        // it takes taps instead of letting them reach the form and buttons beneath it.
        alphaScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty handler.
            }
        });

        registerLayout = findViewById(R.id.registerLayout);

        TextView registerText = findViewById(R.id.registerText);
        registerText.setTypeface(SRUtils.getTypeface("Roboto-Regular.ttf"));

        registerIconImageView = findViewById(R.id.registerIconImageView);
        nameEdit = findViewById(R.id.nameEdit);
        nameEdit.setTypeface(SRUtils.getTypeface("Roboto-Regular.ttf"));

        lastNameEdit = findViewById(R.id.lastNameEdit);
        lastNameEdit.setTypeface(SRUtils.getTypeface("Roboto-Regular.ttf"));

        emailEdit = findViewById(R.id.emailEdit);
        emailEdit.setTypeface(SRUtils.getTypeface("Roboto-Regular.ttf"));

        receiveEmailCheckbox = findViewById(R.id.receiveEmailCheckbox);
        receiveEmailCheckbox.setTypeface(SRUtils.getTypeface("Roboto-Regular.ttf"));

        submitDescriptionText = findViewById(R.id.submitDescriptionText);
        submitDescriptionText.setTypeface(SRUtils.getTypeface("Roboto-Regular.ttf"));

        okButton = findViewById(R.id.sweepstakesOkButton);
        okButton.setTypeface(SRUtils.getTypeface("Roboto-Regular.ttf"));

        cancelButton = findViewById(R.id.sweepstakesCancelButton);
        cancelButton.setTypeface(SRUtils.getTypeface("Roboto-Regular.ttf"));

        shareInProgress = false;

        // Draws the first screen. With state at BRIEFING this may jump straight to the
        // already-registered screen.
        showState();
    }

    @Override
    public void onBackPressed() {

        log.debug("onBackPressed()");

        // Back is ignored while the spinner reports loading. registerSpinner stays null until
        // registerEntry() first runs, so before any submit, back always closes the screen.
        if ((registerSpinner == null) || !registerSpinner.isLoading()) {

            super.onBackPressed();
            this.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        log.debug("onActivityResult() requestCode: " + requestCode + " resultCode: " + resultCode);

        // 700 is the request code passed with the share chooser in shareMessage(). Its return
        // re-enables the share button whatever the result code. The rules screen's code 600 gets
        // no handling here.
        if (requestCode == 700) {

            shareInProgress = false;
        }
    }

    /**
     * The View parameter gives it the signature Android needs for a click handler named in a
     * layout.
     */
    public void close(View view) {

        log.debug("close()");

        finish();
    }

    final void showState() {
        log.debug("setContent() " + state);

        switch (state) {

            case BRIEFING: {

                // Checked only when entering BRIEFING. On a match the state becomes
                // ALREADY_REGISTERED, and the recursive call draws that screen one level deep
                // instead of the briefing.
                if (isAlreadyRegistered()) {

                    state = AppConstants.SweepstakesState.ALREADY_REGISTERED;

                    showState();
                } else {
                    SRUtils.setTintedImage(iconImageView,
                            R.drawable.menu_icon_sweepstakes, R.color.color_accent);

                    Sweepstakes sweepstakes = DalvoVo.getSession().sweepstakes;
                    // Colors the first occurrence of briefingHighlight in briefingText. Example:
                    // for the text "Win a prize now" with highlight "prize", startIndex is 6 and
                    // the span covers 6 to 11. A missing highlight gives -1, and the text stays
                    // plain.
                    int startIndex = sweepstakes.briefingText.indexOf(sweepstakes.briefingHighlight);
                    SpannableString string = new SpannableString(sweepstakes.briefingText);
                    if (startIndex >= 0 && startIndex < string.length()) {
                        string.setSpan(new ForegroundColorSpan(SRUtils.getColor(R.color.color_accent)), startIndex, startIndex + sweepstakes.briefingHighlight.length(), 0);
                    }
                    sweepstakesText.setText(string);

                    submitDescriptionText.setVisibility(View.GONE);
                    okButton.setText(DalvoVo.getSession().sweepstakes.enterButtonText);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            openRegister();
                        }
                    });
                    cancelButton.setText(DalvoVo.getSession().sweepstakes.cancelButtonText);
                }
                break;
            }
            case REGISTER: {

                // The briefing views are hidden and the form in registerLayout takes their place.
                // registerLayout becomes visible only at the end of this case.
                headerImageView.setVisibility(View.GONE);
                iconImageView.setVisibility(View.GONE);
                sweepstakesText.setVisibility(View.GONE);

                SRUtils.setTintedImage(registerIconImageView, R.drawable.menu_icon_sweepstakes,
                        R.color.color_accent);

                // Fields are refilled from the values submit() saved last time, so a returning
                // user sees their earlier input. The email opt-in is checked by default when
                // nothing was saved.
                nameEdit.setText(SRUtils.getPreferenceString("register_name", ""));
                lastNameEdit.setText(SRUtils.getPreferenceString("register_last_name", ""));
                emailEdit.setText(SRUtils.getPreferenceString("register_email", ""));
                receiveEmailCheckbox.setText(DalvoVo.getSession().sweepstakes.receiveEmailsText);
                receiveEmailCheckbox.setChecked(
                        SRUtils.getPreferenceBoolean("register_receive_emails", true));

                okButton.setText(DalvoVo.getSession().sweepstakes.submitButtonText);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        submit();
                    }
                });

                // INVISIBLE rather than GONE keeps the button's space in the layout.
                cancelButton.setVisibility(View.INVISIBLE);

                Sweepstakes sweepstakes = DalvoVo.getSession().sweepstakes;
                // rulesLinkText inside submitDescription is colored and underlined to look like a
                // link, but the whole text view is the click target for openRules(). If
                // rulesLinkText is missing, indexOf gives -1 and no spans are added.
                int indexOf = sweepstakes.submitDescription.indexOf(sweepstakes.rulesLinkText);
                SpannableString string = new SpannableString(sweepstakes.submitDescription);
                if (indexOf >= 0 && indexOf < string.length()) {
                    string.setSpan(new ForegroundColorSpan(SRUtils.getColor(R.color.color_accent)), indexOf, indexOf + sweepstakes.rulesLinkText.length(), 0);
                    string.setSpan(new UnderlineSpan(), indexOf, sweepstakes.rulesLinkText.length() + indexOf, 0);
                }
                submitDescriptionText.setText(string);
                submitDescriptionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openRules();
                    }
                });
                submitDescriptionText.setVisibility(View.VISIBLE);
                registerLayout.setVisibility(View.VISIBLE);
                break;
            }
            case ALREADY_REGISTERED: {

                // Each result state hides the form and calls resetViews() to remove the overlay
                // and spinner left by a request. It then shows the header, message and icon.
                registerLayout.setVisibility(View.GONE);
                resetViews();

                headerImageView.setVisibility(View.VISIBLE);

                // Replaces the Roboto-Medium face set in onCreate(). The success and error states
                // keep the medium face.
                sweepstakesText.setTypeface(SRUtils.getTypeface("Roboto-Regular.ttf"));
                sweepstakesText.setText(DalvoVo.getSession().sweepstakes.alreadyRegisteredMessage);
                sweepstakesText.setVisibility(View.VISIBLE);

                SRUtils.setTintedImage(iconImageView, R.drawable.menu_icon_ss_comeback,
                        R.color.color_accent);
                iconImageView.setVisibility(View.VISIBLE);

                okButton.setVisibility(View.GONE);

                cancelButton.setVisibility(View.GONE);

                submitDescriptionText.setVisibility(View.GONE);
                break;
            }
            case SUCCESS: {

                registerLayout.setVisibility(View.GONE);
                resetViews();

                headerImageView.setVisibility(View.VISIBLE);

                SRUtils.setTintedImage(iconImageView, R.drawable.menu_icon_ss_fireworks,
                        R.color.color_accent);
                iconImageView.setVisibility(View.VISIBLE);

                sweepstakesText.setText(SRUtils.getString(R.string.confirmation_message).toUpperCase());
                sweepstakesText.setVisibility(View.VISIBLE);

                okButton.setText(SRUtils.getString(R.string.confirmation_share_button));
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Ignores taps while a share is already under way, so only one permission
                        // request or chooser is started at a time.
                        if (!shareInProgress) {

                            shareInProgress = true;

                            requestSharePermission();
                        }
                    }
                });
                okButton.setVisibility(View.VISIBLE);

                cancelButton.setVisibility(View.INVISIBLE);

                submitDescriptionText.setVisibility(View.GONE);
                break;
            }
            case CONTEST_ENDED:case SERVER_ERROR: {

                registerLayout.setVisibility(View.GONE);
                resetViews();

                headerImageView.setVisibility(View.VISIBLE);

                // One case serves both states. Only the message string differs.
                int message = (state == AppConstants.SweepstakesState.CONTEST_ENDED)
                        ? R.string.contest_ended : R.string.contest_server_error;

                sweepstakesText.setText(SRUtils.getString(message));

                sweepstakesText.setVisibility(View.VISIBLE);

                SRUtils.setTintedImage(iconImageView, R.drawable.menu_icon_ss_comeback,
                        R.color.color_accent);
                iconImageView.setVisibility(View.VISIBLE);

                okButton.setVisibility(View.GONE);

                cancelButton.setVisibility(View.GONE);

                submitDescriptionText.setVisibility(View.GONE);
                break;
            }
            // Reached for any other SweepstakesState value, and closes the screen.
            default:
                log.error("Invalid state.");

                finish();
                break;
        }
    }

    /**
     * Undoes what registerEntry() shows for a request: the spinner, the dimming overlay and the
     * transparent status bar. It also works before any request, because a null spinner is skipped.
     */
    final void resetViews() {

        if ((registerSpinner != null) && registerSpinner.isLoading()) {

            registerSpinner.setVisibility(View.INVISIBLE);
        }
        alphaScreen.setVisibility(View.GONE);

        setStatusBarColor(SRUtils.getColor(R.color.status_bar_color));
    }

    /**
     * Compares only calendar days, in yyyy-MM-dd form, with the day stored by registerSuccess().
     * With nothing stored, the default day is long past, so the result is false. When the stored
     * day equals today, today is not after it, so the result is true. A stored value that fails to
     * parse is printed and yields false.
     */
    private static boolean isAlreadyRegistered() {

        boolean registered = false;

        Date todayDate = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        Date registeredDate = null;
        String dateString = SRUtils.getPreferenceString("sweepstakes_register_date",
                "1970-01-01");
        try {
            registeredDate = simpleDateFormat.parse(dateString);

            String todayDateString = simpleDateFormat.format(todayDate);

            // Drop the time of day so only the dates are compared.
            Date currentDate = simpleDateFormat.parse(todayDateString);

            // The current date must be after the stored registered date.
            if (currentDate.after(registeredDate)) {

                // Event not yet registered.
                registered = false;
            } else {

                // Event already registered.
                registered = true;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return registered;
    }

    public final void openRegister() {
        log.debug("openRegister()");

        state = AppConstants.SweepstakesState.REGISTER;

        showState();
    }

    public final void submit() {
        log.debug("submit()");

        // Nothing is saved or sent unless every field passes. validateData() marks the failing
        // field itself.
        boolean validated = validateData();

        if (validated) {

            // Saved before the request, so the form is refilled next time even if the entry fails.
            SRUtils.setPreference("register_name",
                    nameEdit.getText().toString());

            SRUtils.setPreference("register_last_name",
                    lastNameEdit.getText().toString());

            SRUtils.setPreference("register_email",
                    emailEdit.getText().toString());

            SRUtils.setPreference("register_receive_emails",
                    receiveEmailCheckbox.isChecked());

            // The image download runs alongside the entry request. It has to finish before the
            // user taps share on the success screen, or the share goes out without the image.
            loadPromoImage();

            registerEntry();
        } else {
            log.warn("submit() Invalid data");
        }
    }

    /**
     * Checks the fields in order and stops at the first failure, so only one error shows at a
     * time. Example: with a blank name and an invalid email, only the name is flagged; once the
     * name is filled, the next submit flags the email.
     */
    private boolean validateData() {

        log.debug("validateData()");

        boolean valid = true;

        if (!SRUtils.isNotBlank(nameEdit.getText().toString())) {

            valid = false;

            nameEdit.setError(SRUtils.getContext().getString(R.string.register_field_required));
        } else if (!SRUtils.isNotBlank(lastNameEdit.getText().toString())) {

            valid = false;

            lastNameEdit.setError(SRUtils.getContext().getString(R.string.register_field_required));
        } else if (!SRUtils.isNotBlank(emailEdit.getText().toString())) {

            valid = false;

            emailEdit.setError(SRUtils.getContext().getString(R.string.register_field_required));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText()).matches()) {

            valid = false;

            emailEdit.setError(SRUtils.getContext().getString(R.string.register_invalid_email));
        }

        return valid;
    }

    public final void openRules() {
        log.debug("openRules()");

        Intent intent = new Intent(SRUtils.getContext(), SweepstakesRulesActivity.class);
        startActivityForResult(intent, 600);
    }

    /**
     * Filled asynchronously by loadPromoImage(). It stays null until the download finishes and is
     * read by shareMessage().
     */
    Bitmap promoBitmap;

    void loadPromoImage() {

        log.debug("loadPromoImage()");

        // A max width and height of 0 let Volley decode the image at full size. The null error
        // listener means a failed download just leaves promoBitmap null.
        DalvoVo.addToRequestQueue(new ImageRequest(DalvoVo.getSession().sweepstakes.promoImageUrl,
                new Response.Listener<Bitmap>() {

                    @Override
                    public void onResponse(Bitmap response) {

                        log.debug("onResponse() Bitmap loaded");

                        promoBitmap = response;
                    }
                },
                0, 0, ImageView.ScaleType.CENTER_INSIDE, null,
                null));
    }

    /**
     * Status of the latest entry response, written by parseNetworkResponse() and read by the
     * success listener. It is reset to -1 before each request, so a missing value reaches
     * evaluateResponse() as -1.
     */
    int statusCode;

    /**
     * shareMessage() inserts the image into the media store, so storage write access is checked
     * first. If the permission is requested, the answer arrives in onRequestPermissionsResult()
     * under request code 0.
     */
    public final void requestSharePermission() {

        if (ContextCompat.checkSelfPermission(SRUtils.getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        } else {

            shareMessage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {

            // Code 0 is the one requestSharePermission() uses. A refusal clears shareInProgress so
            // the share button works again.
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted.
                    shareMessage();

                } else {

                    log.debug("onRequestPermissionsResult() Permission denied!");

                    shareInProgress = false;
                }
                break;
            }
        }
    }

    /**
     * Always shares the text, and attaches the promo image only if its download has finished. The
     * chooser is started with request code 700 so that onActivityResult() can clear
     * shareInProgress.
     */
    private void shareMessage() {

        log.debug("shareMessage()");

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, DalvoVo.getSession().sweepstakes.shareMessage);

        if (promoBitmap != null) {

            Bitmap bitmap = promoBitmap;

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);

            // insertImage() stores the bitmap in the shared media store and returns a content URI
            // string, which becomes the EXTRA_STREAM attachment. The read-grant flag added below
            // lets the receiving app open it.
            String path = MediaStore.Images.Media.insertImage(SRUtils.getContext().getContentResolver(),
                    bitmap, "promo", null);
            Uri imageUri = Uri.parse(path);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        } else {

            log.warn("promoBitmap not ready");
        }

        shareIntent.setType("image/png");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.share_title)),
                700);
    }

    /**
     * Posts the entry only when DalvoVo.isConnected() is true. Otherwise it returns with no
     * spinner and no state change, so the form stays as it was.
     */
    void registerEntry() {

        log.debug("registerEntry()");

        if (DalvoVo.isConnected()) {

            // The spinner is looked up and tinted once, on the first submit, and reused
            // afterwards.
            if (registerSpinner == null) {

                registerSpinner = findViewById(R.id.registerSpinner);
                SRUtils.tintDrawable(registerSpinner.getIndeterminateDrawable(),
                        R.color.color_accent);
            }

            // The overlay and spinner stay up until evaluateResponse() reaches a state whose path
            // calls resetViews(). Every result state does so.
            alphaScreen.setVisibility(View.VISIBLE);
            setStatusBarColor(Color.TRANSPARENT);

            registerSpinner.setVisibility(View.VISIBLE);

            JSONObject jsonObject = new JSONObject();
            try {
                String appId = "YOUR_APP_ID";
                jsonObject.put("appId", appId);
                jsonObject.put("name", nameEdit.getText().toString());
                jsonObject.put("lastName", lastNameEdit.getText().toString());
                jsonObject.put("email", emailEdit.getText().toString());
                // The opt-in is sent to the server as 1 or 0, not as a boolean.
                jsonObject.put("receive", receiveEmailCheckbox.isChecked() ? 1 : 0);
                jsonObject.put("identifier", "");
                jsonObject.put("os", "Android-" + Build.VERSION.RELEASE);
            } catch (JSONException e) {
                // A JSONException here is only printed. The request is still sent with whatever
                // fields were already put.
                e.printStackTrace();
            }

            String url = "https://api.contest-service.example/v3/sweepstakesUser";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, jsonObject,

                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            log.debug("[registerEntry] onResponse() " + response.toString());

                            // A body with no message field leaves this null. Only the 401 branch
                            // of evaluateResponse() reads it.
                            String message = null;
                            try {
                                message = response.getString("message");
                            } catch (Exception e) {
                                // do nothing.
                            }

                            // The status comes from the field set in parseNetworkResponse(),
                            // because this listener receives only the parsed body.
                            evaluateResponse(statusCode, message);
                        }
                    },

                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // No network response on timeouts or connection failures.
                            int code = (error.networkResponse != null) ? error.networkResponse.statusCode : -1;

                            log.error("[registerEntry] onErrorResponse() " + code);

                            // Error answers carry the message in their body, e.g. "token_expired".
                            String message = "";
                            try {
                                // When networkResponse is null, reading its data throws and the
                                // catch leaves message empty. So a timeout reaches
                                // evaluateResponse() as code -1 with an empty message.
                                message = new JSONObject(new String(error.networkResponse.data)).getString("message");
                            } catch (Exception e) {
                                // do nothing.
                            }

                            evaluateResponse(code, message);
                        }
                    }) {

                /**
                 * Passing some request headers.
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    log.debug("[registerEntry] getHeaders()");

                    // Volley asks for headers on each attempt, so the retry also takes them from
                    // DalvoVo.getHeaders().
                    return DalvoVo.getHeaders();
                }

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                    // Captures the status before delegating, because the parsed JSON handed to the
                    // listener does not carry it.
                    statusCode = response.statusCode;

                    log.debug("[registerEntry] parseNetworkResponse() - StatusCode: " + statusCode);

                    return super.parseNetworkResponse(response);
                }
            };

            // Reset before queuing so that a code from an earlier submit is not reused.
            statusCode = -1;

            // 3000 ms timeout, one retry and a multiplier of 1.0. Volley adds the current timeout
            // times the multiplier, so the retry waits 6000 ms and the request gives up after two
            // attempts.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(3000,
                    1,
                    1.0F));

            // Adding request to request queue
            DalvoVo.getInstance();
            DalvoVo.addToRequestQueue(jsonObjectRequest);
        }
    }

    /**
     * Maps the outcome to a state. 201 means success. 401 becomes SERVER_ERROR when the body says
     * token_expired, and ALREADY_REGISTERED otherwise. 404 means CONTEST_ENDED. Anything else,
     * including -1 from a timeout, is SERVER_ERROR. Example: a 200 reply falls to the default and
     * shows the server error screen.
     */
    private void evaluateResponse(int code, String message) {

        log.debug("evaluateResponse() - " + code);

        switch (code) {

            case 201:
                registerSuccess();
                break;

            case 401:
                if (SRUtils.isNotBlank(message) && message.equals("token_expired")) {

                    state = AppConstants.SweepstakesState.SERVER_ERROR;
                } else {

                    state = AppConstants.SweepstakesState.ALREADY_REGISTERED;
                }
                showState();
                break;

            case 404:

                state = AppConstants.SweepstakesState.CONTEST_ENDED;
                showState();
                break;

            default: {

                log.error("[registerEntry] parseNetworkResponse() - StatusCode: " + statusCode);

                state = AppConstants.SweepstakesState.SERVER_ERROR;
                showState();
            }
            break;
        }
    }

    /**
     * Clears the overlay and logs the registration event with the sweepstakes id. It then records
     * today's day for isAlreadyRegistered() and shows the success screen.
     */
    private void registerSuccess() {

        log.debug("registerSuccess()");

        resetViews();

        Bundle bundle = new Bundle();
        bundle.putString("SweepstakesID", DalvoVo.getSession().sweepstakes.id);
        SRUtils.logEvent("Register Sweepstakes", bundle);

        // Uses the same yyyy-MM-dd form that isAlreadyRegistered() parses; the two patterns must
        // match for the comparison to work.
        Date todayDate = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String formattedDate = simpleDateFormat.format(todayDate);

        // The date is stored only when DalvoVo.echo(false) returns false. Otherwise
        // isAlreadyRegistered() keeps returning false and the same day can enter again.
        if (!DalvoVo.echo(false)) {

            SRUtils.setPreference("sweepstakes_register_date", formattedDate);
        }

        openConfirmation();
    }

    /**
     * Reached from registerSuccess() after the day has been handled.
     */
    public final void openConfirmation() {
        log.debug("openConfirmation()");

        state = AppConstants.SweepstakesState.SUCCESS;

        showState();
    }

}
