package com.dalvovo.sr.derived;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * A progress bar that tells whether it is showing.
 */
public class SRProgressBar extends ProgressBar {

    public SRProgressBar(Context context) {
        super(context);
    }

    public SRProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SRProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * True while the bar is visible, which is while its load runs.
     */
    public final boolean isLoading() {
        return getVisibility() == View.VISIBLE;
    }
}
