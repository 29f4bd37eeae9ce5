/*
 * Button whose background is an image fetched for an http or https URI through the app's image
 * cache, with a darkened copy drawn while it is pressed and enabled. setImageURI records the URI,
 * and loadImageURI either shows a cached bitmap at once or asks the cache to load one with this
 * button as listener, which answers through imageLoaded. Detaching cancels the pending load, and
 * attaching with a URI but no background starts it again.
 */
package meridian.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.widget.Button;

import meridian.model.App;
import meridian.util.ImageCache;

public class UriImageButton extends Button implements ImageCache.Listener {
	private Uri imageUri;
	/**
	 * SRC_ATOP lays the filter colour, black at alpha 100 of 255, only over the image's
	 * non-transparent pixels, so drawing through this paint darkens the image without filling its
	 * transparent areas.
	 */
	Paint paint = new Paint();

	public UriImageButton(Context context) {
		this(context, null);
	}
	
	public UriImageButton(Context context, Uri uri) {
		super(context);
		paint.setColorFilter(new PorterDuffColorFilter(Color.argb(100, 0, 0, 0), PorterDuff.Mode.SRC_ATOP));
		setImageURI(uri);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if (imageUri != null) {
			App.getImageCache().cancelLoadForUri(imageUri);
		}
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onAttachedToWindow() {
		// A null background means the image never arrived, for example because detaching cancelled
		// the load or the load failed, so the load is tried again.
		if (imageUri != null && getBackground() == null) {
			loadImageURI(imageUri);
		}
		super.onAttachedToWindow();
	}
	
	private void loadImageURI(Uri uri) {
		Bitmap b = App.getImageCache().cachedImageForUri(uri);
		// A recycled bitmap cannot be drawn, so it is treated like a cache miss.
		if (b == null || b.isRecycled()) {
			App.getImageCache().loadImageForUri(imageUri, this);
		} else {
			imageLoaded(b);
		}
	}

	@SuppressLint("NewApi") @SuppressWarnings("deprecation")
	private void setImageDrawable(Drawable d) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			setBackgroundDrawable(d);
		} else {
			setBackground(d);
		}
	}
	
	public void setImageURI(Uri uri) {
		if (uri == null) {
			setImageDrawable(null);
			imageUri = null;
			return;
		}
		// Other schemes are ignored and leave the current image and URI as they are; setting the
		// same URI again also does nothing.
		if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
			if (!uri.equals(imageUri)) {
				App.getImageCache().cancelLoadForUri(imageUri);
				imageUri = uri;
				setImageDrawable(null);
				loadImageURI(uri);
			}
		}
	}
	
	@Override
	public void imageLoaded(Bitmap image) {
		if (image == null) {
			setImageDrawable(null);
		} else {
			// darkened copy of the image, shown while pressed
			Bitmap dark = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(dark);
			c.drawBitmap(image, 0, 0, paint);
			
			BitmapDrawable clear = new BitmapDrawable(this.getContext().getResources(), image);
			BitmapDrawable pressed = new BitmapDrawable(this.getContext().getResources(), dark);

			StateListDrawable states = new StateListDrawable();
			// States are matched in order, so the pressed entry must come before the empty set,
			// which matches every state.
			states.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed}, pressed);
			states.addState(new int[] {}, clear);
			
			setImageDrawable(states);
		}
	}

	/**
	 * Nothing is recorded, so the background stays null and the next attach tries the load again.
	 */
	@Override
	public void imageLoadFailed(Uri uri) {
	}
}
