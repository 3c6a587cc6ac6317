package com.dalvovo.sr.derived;

import android.os.Build;
import android.support.v7.app.AppCompatActivity;

import com.dalvovo.sr.AppConstants;
import com.dalvovo.sr.utils.Logger;

/**
 * Base of the app's activities: a logger named after the activity and the status bar colour.
 */
public abstract class BaseActivity extends AppCompatActivity implements AppConstants {

    public final Logger log = new Logger(getClass().getSimpleName());

    /**
     * The status bar colour can be set from API 21; older versions keep the theme's.
     */
    public final void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(color);
        }
    }
}
