package com.dalvovo.sr.derived;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that fits its bitmap to the view and lets the user pinch-zoom it between a
 * minimum and a maximum scale and pan it while zoomed. The image matrix is the fit matrix followed
 * by the user's zoom matrix.
 */
public class BaseScaleImageView extends ImageView {

    public enum DisplayType {
        NONE, FIT_TO_SCREEN
    }

    private final Matrix baseMatrix = new Matrix();
    private final Matrix userMatrix = new Matrix();
    private final float[] values = new float[9];
    private DisplayType displayType = DisplayType.NONE;
    private float minScale = 1.0f;
    private float maxScale = 1.0f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public BaseScaleImageView(Context context) {
        this(context, null);
    }

    public BaseScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning only makes sense while zoomed in.
                if (getScale() > 1.0f) {
                    userMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 != null && !scaleDetector.isInProgress()) {
                    onImageFling(e1, e2, velocityY);
                }
                return true;
            }
        });
    }

    /**
     * The matrix the image is drawn with: the fit followed by the user's zoom and pan.
     */
    public Matrix getDisplayMatrix() {
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(userMatrix);
        return matrix;
    }

    /**
     * Shows the bitmap with the given zoom matrix, bounding later zooms to minScale..maxScale.
     */
    public void setBitmapWithMatrix(Bitmap bitmap, Matrix matrix, float minScale, float maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
        super.setImageBitmap(bitmap);
        // The zoom of the given matrix is kept, within the bounds.
        userMatrix.reset();
        if (matrix != null) {
            userMatrix.setScale(scaleOf(matrix), scaleOf(matrix));
        }
        fitImage();
        zoomTo(getScale(), getWidth() / 2f, getHeight() / 2f);
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
        fitImage();
    }

    /**
     * The user's zoom, 1.0 when the image shows as fitted.
     */
    public float getScale() {
        return scaleOf(userMatrix);
    }

    /**
     * Called when the zoom changes.
     */
    protected void onScaleChanged(float scale) {
    }

    /**
     * Called on a fling that is not part of a pinch.
     */
    protected void onImageFling(MotionEvent e1, MotionEvent e2, float velocityY) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        float bounded = Math.max(minScale, Math.min(maxScale, scale));
        float oldScale = getScale();
        userMatrix.postScale(bounded / oldScale, bounded / oldScale, focusX, focusY);
        if (bounded == 1.0f) {
            // Back at the fitted size, the image is centred again.
            userMatrix.reset();
        }
        applyMatrix();
        if (bounded != oldScale) {
            onScaleChanged(bounded);
        }
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        baseMatrix.reset();
        if (drawable != null && getWidth() > 0 && getHeight() > 0) {
            RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF view = new RectF(0, 0, getWidth(), getHeight());
            if (displayType == DisplayType.FIT_TO_SCREEN) {
                baseMatrix.setRectToRect(image, view, Matrix.ScaleToFit.CENTER);
            } else {
                baseMatrix.setTranslate((view.width() - image.width()) / 2, (view.height() - image.height()) / 2);
            }
        }
        applyMatrix();
    }

    private void applyMatrix() {
        setImageMatrix(getDisplayMatrix());
    }

    private float scaleOf(Matrix matrix) {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }
}
