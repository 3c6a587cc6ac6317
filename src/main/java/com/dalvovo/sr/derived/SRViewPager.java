package com.dalvovo.sr.derived;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off, so a zoomed page pans instead of paging.
 */
public class SRViewPager extends ViewPager {

    private boolean paging = true;

    public SRViewPager(Context context) {
        super(context);
    }

    public SRViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setPaging(boolean paging) {
        this.paging = paging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return paging && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return paging && super.onTouchEvent(ev);
    }
}
