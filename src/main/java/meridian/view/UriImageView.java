/*
 * Image view that fetches http and https URIs through the app's image cache and leaves other
 * schemes to ImageView's own setImageURI. The request path mirrors UriImageButton: a cached bitmap
 * is shown at once; otherwise a load is requested with this view as listener, and imageLoaded or
 * imageLoadFailed reports back. A failure flag lets the same URI be requested again. Detaching
 * cancels the pending load, and attaching with a URI but no drawable reloads it.
 */
package meridian.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import meridian.model.App;
import meridian.util.ImageCache;

public class UriImageView extends ImageView implements ImageCache.Listener {

	private Uri imageUri;
	private boolean failedToLoad;
	private BitmapFactory.Options bitmapOptions;

	public UriImageView(Context context) {
		this(context, null, 0);
	}

	public UriImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UriImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public BitmapFactory.Options getBitmapOptions() {
		return bitmapOptions;
	}
	
	public void setBitmapOptions(BitmapFactory.Options options) {
		bitmapOptions = options;
	}
	
	public Uri getImageUri() {
		return imageUri;
	}
	
	/**
	 * Records the URI and shows the given drawable without fetching; with a non-null drawable,
	 * attaching will not start a load either.
	 */
	public void setImageUriWithoutLoading(Uri uri, Drawable drawable) {
		if(imageUri != null) {
			App.getImageCache().cancelLoadForUri(imageUri);
		}
		
		imageUri = uri;
		setImageDrawable(drawable);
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
		// The check ignores the scheme, so a non-http URI whose ImageView load produced no
		// drawable is also looked up through the cache.
		if (imageUri != null && getDrawable() == null) {
			loadImageURI(imageUri);
		}
		super.onAttachedToWindow();
	}
	
	private void loadImageURI(Uri uri) {
		Bitmap b = App.getImageCache().cachedImageForUri(uri);
		if (b == null || b.isRecycled()) {
			App.getImageCache().loadImageForUri(imageUri, this);
		} else {
			imageLoaded(b);
		}
	}
	
	@Override
	public void setImageURI(Uri uri) {
		if (uri == null) {
			setImageDrawable(null);
			imageUri = null;
			return;
		}
		if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
			imageUri = uri;
			super.setImageURI(uri);
			return;
		}
		// The same URI is fetched again only after imageLoadFailed; the flag stays set until a
		// later imageLoaded clears it.
		if (!uri.equals(imageUri) || loadDidFail()) {
			App.getImageCache().cancelLoadForUri(imageUri);
			imageUri = uri;
			setImageDrawable(null);
			loadImageURI(uri);
		}
	}
	
	public boolean loadDidFail() {
		return failedToLoad;
	}
	
	@Override
	public void imageLoaded(Bitmap image) {
		failedToLoad = false;
		setImageBitmap(image);
	}

	@Override
	public void imageLoadFailed(Uri uri) {
		failedToLoad = true;
	}
}
