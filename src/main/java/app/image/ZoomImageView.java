package app.image;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView for ScaleType.MATRIX that fits the image inside the view, zooms with two fingers
 * (from the fit scale up to MAX_ZOOM times it) and pans with one finger while zoomed. The image
 * is kept against the view's edges, and canSwipeLeft/canSwipeRight tell a pager whether an edge
 * has been reached.
 */
public class ZoomImageView extends ImageView {

    static final float MAX_ZOOM = 4.0f;
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;

    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    int imageWidth;
    int imageHeight;
    int viewWidth;
    int viewHeight;
    float baseScale = 1.0f;
    int mode = NONE;
    PointF last = new PointF();
    PointF mid = new PointF();
    float startDistance;

    public ZoomImageView(Context context) {
        super(context);
    }

    /**
     * Sets the size of the image still to come (-1 when unknown). The view is not laid out yet,
     * so the screen size stands for the view size until onSizeChanged.
     */
    public void initSize(ImageView view, int width, int height, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        imageWidth = width;
        imageHeight = height;
        viewWidth = metrics.widthPixels;
        viewHeight = metrics.heightPixels;
        fit();
        view.setImageMatrix(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        fit();
        setImageMatrix(matrix);
    }

    /**
     * Scales the whole image into the view and centres it.
     */
    void fit() {
        matrix.reset();
        if (imageWidth <= 0 || imageHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            baseScale = 1.0f;
            return;
        }
        baseScale = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
        matrix.postScale(baseScale, baseScale);
        matrix.postTranslate((viewWidth - imageWidth * baseScale) / 2, (viewHeight - imageHeight * baseScale) / 2);
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = distance(event);
                if (startDistance > 10f) {
                    savedMatrix.set(matrix);
                    mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    last.set(event.getX(), event.getY());
                }
                else if (mode == ZOOM && event.getPointerCount() >= 2) {
                    float factor = distance(event) / startDistance;
                    float savedScale = scaleOf(savedMatrix);
                    // The scale stays between the fit scale and MAX_ZOOM times it.
                    if (savedScale * factor > baseScale * MAX_ZOOM) {
                        factor = baseScale * MAX_ZOOM / savedScale;
                    }
                    if (savedScale * factor < baseScale) {
                        factor = baseScale / savedScale;
                    }
                    matrix.set(savedMatrix);
                    matrix.postScale(factor, factor, mid.x, mid.y);
                }
                keepInside();
                setImageMatrix(matrix);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger still down carries on as a drag.
                int up = event.getActionIndex();
                int rest = (up == 0) ? 1 : 0;
                last.set(event.getX(rest), event.getY(rest));
                mode = DRAG;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                break;
        }
        return true;
    }

    /**
     * True when the image's left edge is at or inside the view's left edge.
     */
    public boolean canSwipeLeft() {
        if (imageWidth <= 0 || imageHeight <= 0) {
            return true;
        }
        return imageRect().left >= -1;
    }

    /**
     * True when the image's right edge is at or inside the view's right edge.
     */
    public boolean canSwipeRight() {
        if (imageWidth <= 0 || imageHeight <= 0) {
            return true;
        }
        return imageRect().right <= viewWidth + 1;
    }

    RectF imageRect() {
        RectF rect = new RectF(0, 0, imageWidth, imageHeight);
        matrix.mapRect(rect);
        return rect;
    }

    /**
     * Centres a side smaller than the view; a larger side is moved so no gap shows at its edges.
     */
    void keepInside() {
        if (imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        RectF rect = imageRect();
        float dx = 0;
        float dy = 0;
        if (rect.width() <= viewWidth) {
            dx = (viewWidth - rect.width()) / 2 - rect.left;
        }
        else if (rect.left > 0) {
            dx = -rect.left;
        }
        else if (rect.right < viewWidth) {
            dx = viewWidth - rect.right;
        }
        if (rect.height() <= viewHeight) {
            dy = (viewHeight - rect.height()) / 2 - rect.top;
        }
        else if (rect.top > 0) {
            dy = -rect.top;
        }
        else if (rect.bottom < viewHeight) {
            dy = viewHeight - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
    }

    static float scaleOf(Matrix m) {
        float[] values = new float[9];
        m.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    static float distance(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0f;
        }
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
