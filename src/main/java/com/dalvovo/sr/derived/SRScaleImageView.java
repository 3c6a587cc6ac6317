/*
 * Passes the zoom and fling hooks of BaseScaleImageView on to optional listeners, so other code
 * can react without subclassing the view; listeners are set through the setters or the public
 * fields.
 */
package com.dalvovo.sr.derived;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The app's zoomable image view: it reports zoom changes and flings to its listeners.
 */
public class SRScaleImageView extends BaseScaleImageView {

    public interface OnScaleImageViewScaleListener {
        void onScaleChanged(float scale);
    }

    public interface OnFlingImageViewListener {
        void onFling(MotionEvent e1, MotionEvent e2, float velocityY);
    }

    /**
     * Either listener may stay null, and the matching event is then dropped.
     */
    public OnScaleImageViewScaleListener scaleListener;
    public OnFlingImageViewListener flingListener;

    public SRScaleImageView(Context context) {
        super(context);
    }

    public SRScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScaleImageViewScaleListener(OnScaleImageViewScaleListener listener) {
        scaleListener = listener;
    }

    public void setOnFlingImageViewListener(OnFlingImageViewListener listener) {
        flingListener = listener;
    }

    /**
     * zoomTo calls this only when the bounded scale differs from the previous one, so a pinch held
     * against minScale or maxScale sends nothing more.
     */
    @Override
    protected void onScaleChanged(float scale) {
        if (scaleListener != null) {
            scaleListener.onScaleChanged(scale);
        }
    }

    /**
     * Reached only for flings that have a start event while no pinch is in progress.
     */
    @Override
    protected void onImageFling(MotionEvent e1, MotionEvent e2, float velocityY) {
        if (flingListener != null) {
            flingListener.onFling(e1, e2, velocityY);
        }
    }
}
