package meridian.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ZoomButtonsController;

import meridian.model.MapInfo;
import meridian.util.Geom;

/**
 * Shows a map's image fitted to the view; the zoom controls zoom it, dragging pans it and a tap
 * is passed to the listener. A FrameLayout so the zoom controls can sit over the map.
 */
public class MapView extends FrameLayout {
    /**
     * Zoom in scales by 1.5 and zoom out by 1/1.5, so one step in and one out give back the same
     * scale.
     */
    private static final float ZOOM_STEP = 1.5f;

    /**
     * Starts as an empty map rather than null, so fitMap and onDraw can read it without a null
     * check.
     */
    private MapInfo map = new MapInfo();
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private MapButtonsController buttonsController;
    private MapViewListener listener;

    // Touch state: where the last event was and whether it has become a drag
    private float downX, downY, lastX, lastY;
    private boolean dragging;
    private final int touchSlop;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A FrameLayout skips onDraw by default. Without this the bitmap would never be drawn.
        setWillNotDraw(false);
        // Scaled to pixels for this screen. Movement within this distance of the press still
        // counts as a tap.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Shows the map; an empty map (no bitmap) draws nothing. */
    public void setMap(MapInfo map) {
        this.map = (map != null) ? map : new MapInfo();
        fitMap();
        if (listener != null) {
            // The listener gets the stored map, so it is never null even when null was passed in.
            listener.onMapChanged(this.map);
        }
    }

    public void setMapViewListener(MapViewListener listener) {
        this.listener = listener;
    }

    /** Sets all four paddings to p; the map is fitted inside the padding. */
    public void overridePadding(int p) {
        setPadding(p, p, p, p);
        fitMap();
    }

    /** A copy of the matrix that places the map's image in the view. */
    public Matrix getMapMatrix() {
        // A copy, so callers cannot move the map by changing it.
        return new Matrix(matrix);
    }

    /**
     * The zoom (and extra) controls of this view, made on first use and shown over the map.
     */
    public MapButtonsController getMapButtonsController() {
        if (buttonsController == null) {
            buttonsController = new MapButtonsController(this);
            buttonsController.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
                @Override
                public void onVisibilityChanged(boolean visible) {
                    // The controls live in this view, not in their own window, so there is
                    // nothing to show or hide here.
                    invalidate();
                }

                @Override
                public void onZoom(boolean zoomIn) {
                    float f = zoomIn ? ZOOM_STEP : 1 / ZOOM_STEP;
                    // Scaling about the view centre keeps the point under the centre fixed while
                    // zooming.
                    matrix.postScale(f, f, getWidth() / 2f, getHeight() / 2f);
                    invalidate();
                }
            });
            ViewGroup container = buttonsController.getContainer();
            // Added as the last child, so the controls are drawn over the map, full width, along
            // the bottom edge.
            addView(container, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        return buttonsController;
    }

    /** Scales the image to fit inside the padding, centred; resets any zoom or pan. */
    private void fitMap() {
        // Reset first, so with no bitmap or no room the matrix is left as identity rather than at
        // an old zoom.
        matrix.reset();
        Bitmap b = map.getBitmap();
        RectF bounds = Geom.rect(this);
        bounds.left += getPaddingLeft();
        bounds.top += getPaddingTop();
        bounds.right -= getPaddingRight();
        bounds.bottom -= getPaddingBottom();
        // Before layout the size is 0, so nothing is fitted. onSizeChanged fits again once the
        // size is known.
        if (b != null && bounds.width() > 0 && bounds.height() > 0) {
            RectF image = new RectF(0, 0, b.getWidth(), b.getHeight());
            Geom.resize(image, bounds, false);
            // If resize turns a 400x200 bitmap into 200x100 for 200x200 bounds, the scale is 0.5.
            float scale = image.width() / b.getWidth();
            matrix.setScale(scale, scale);
            // Centres the leftover space. In the example above the image is moved down (200 - 100)
            // / 2 = 50, plus the top padding.
            matrix.postTranslate(bounds.left + (bounds.width() - image.width()) / 2,
                    bounds.top + (bounds.height() - image.height()) / 2);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size refits the map, which also drops any zoom or pan.
        fitMap();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap b = map.getBitmap();
        if (b != null) {
            canvas.drawBitmap(b, matrix, paint);
        }
    }

    /** A drag pans the map; a press released without moving is a tap. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                // Claiming the down event is what makes the later move and up events arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Measured from the press point, not the last event, so small moves that add up
                // still start a drag.
                if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // Pans only by the step since the last event. The movement made within the
                    // slop is never applied.
                    matrix.postTranslate(x - lastX, y - lastY);
                    invalidate();
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                // A drag never counts as a tap, even if it ends back near the press point.
                if (!dragging && listener != null) {
                    listener.onMapViewClick();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled press gives no tap.
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
