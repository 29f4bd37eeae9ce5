package meridian.util;

import android.graphics.RectF;
import android.view.View;

/**
 * Basic geometric and matrix functions.
 */
@SuppressWarnings("unused")
public class Geom {

	public static boolean equalSize(RectF r1, RectF r2) {
		return r1.width() == r2.width() && r1.height() == r2.height();
	}

	/**
	 * Resize r to match r2 without changing its aspect ratio
	 * 
	 * @param filled
	 *            If true, r should be made as small as possible while
	 *            exceeding both width and height of r2. If false, it should be
	 *            made as large as possible without exceeding either width or
	 *            height of r2
	 */
	public static void resize(RectF r, RectF r2, boolean filled) {
		if (!equalSize(r, r2)) {
			// Heights of zero yield infinite or NaN ratios, so callers should pass non-empty
			// rectangles.
			float ratio = r.width() / r.height();
			float r2Ratio = r2.width() / r2.height();
			boolean src = false;
			if (filled) {
				// A narrower r must match r2's width to cover it, and a wider one must match width
				// to fit inside it.
				src = ratio < r2Ratio;
			} else {
				src = ratio > r2Ratio;
			}
			if (src) {
				// Keeps left and top; the new size sets right and bottom.
				r.set(r.left, r.top, r.left + r2.width(), r.top + r2.width() / ratio);
			} else {
				r.set(r.left, r.top, r.left + r2.height() * ratio, r.top + r2.height());
			}
		}
	}

	/**
	 * Create an origin rectangle from the size of a View (a rect whose left and
	 * top are both zero but who has its right and bottom set to the view's
	 * width and height)
	 */
	public static RectF rect(View v) {
		return new RectF(0, 0, v.getWidth(), v.getHeight());
	}

}
