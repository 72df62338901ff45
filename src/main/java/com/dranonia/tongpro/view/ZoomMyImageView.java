package com.dranonia.tongpro.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Photo view of the photo pager: the image is fitted to the view, zoomed by pinching (up to
 * MAX_SCALE times the fitted size), dragged while zoomed, and a double tap zooms in twice or goes
 * back to the fitted size.
 */
public class ZoomMyImageView extends AppCompatImageView {

    private static final float MAX_SCALE = 4f;

    private Matrix matrix;
    /**
     * Zoom relative to the fitted image; 1 means not zoomed.
     */
    private float scale = 1f;
    private PointF lastTouch;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomMyImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomMyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        matrix = new Matrix();
        lastTouch = new PointF();
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Fitted means scale is exactly 1, since zoom never goes below 1; any zoom goes
                // back to fit.
                if (scale > 1f) {
                    fitImage();
                } else {
                    zoom(2f, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image always starts fitted, with any zoom dropped.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits on every resize, so a rotation drops the zoom.
        fitImage();
    }

    private int contentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int contentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Fits the whole image in the view, centred, and forgets any zoom.
     */
    private void fitImage() {
        // The super constructor may set the XML drawable before this class's fields exist.
        if (matrix == null) {
            return;
        }
        Drawable drawable = getDrawable();
        int viewWidth = contentWidth();
        int viewHeight = contentHeight();
        // With no image, no laid-out size yet, or an image without intrinsic size, the matrix is
        // left as it is.
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        // Example: a 2000×1000 image in a 1080×1920 area gives min(0.54, 1.92) = 0.54, drawn
        // 1080×540 and moved down (1920 − 540) / 2 = 690.
        float baseScale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);

        matrix.setScale(baseScale, baseScale);
        matrix.postTranslate((viewWidth - imageWidth * baseScale) / 2f, (viewHeight - imageHeight * baseScale) / 2f);
        scale = 1f;
        setImageMatrix(matrix);
    }

    private void zoom(float factor, float focusX, float focusY) {
        if (getDrawable() == null) {
            return;
        }
        // Clamps the total to 1..MAX_SCALE and rescales the step to match: at scale 3.5 a factor
        // of 1.5 would give 5.25, so 4 is kept and the matrix scales by 4 / 3.5 ≈ 1.14.
        float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        factor = newScale / scale;
        scale = newScale;
        matrix.postScale(factor, factor, focusX, focusY);
        fixTranslation();
        setImageMatrix(matrix);
    }

    /**
     * Keeps the image on screen: an image smaller than the view is centred on that axis, a larger
     * one may not leave a gap at either edge.
     */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // The image's bounds under the current matrix, in content coordinates.
        matrix.mapRect(rect);
        int viewWidth = contentWidth();
        int viewHeight = contentHeight();

        float dx = 0;
        float dy = 0;
        if (rect.width() <= viewWidth) {
            dx = (viewWidth - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < viewWidth) {
            dx = viewWidth - rect.right;
        }
        if (rect.height() <= viewHeight) {
            dy = (viewHeight - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < viewHeight) {
            dy = viewHeight - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event first; the switch below only tracks the one-finger drag.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_MOVE:
                // Drag only while zoomed and not pinching.
                if (scale > 1f && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
                    fixTranslation();
                    setImageMatrix(matrix);
                }
                // Updated on every move, even when not dragging, so a drag right after a pinch
                // does not jump.
                lastTouch.set(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on from the finger that stays down.
                int index = (event.getActionIndex() == 0) ? 1 : 0;
                lastTouch.set(event.getX(index), event.getY(index));
                break;
        }

        // While zoomed or pinching, the pager must not take the gesture for a page swipe.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(scale > 1f || event.getPointerCount() > 1);
        }
        // Always true, so this view keeps receiving the rest of the gesture.
        return true;
    }

}
