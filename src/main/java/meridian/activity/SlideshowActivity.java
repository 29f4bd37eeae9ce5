/*
 * Shows a list of images one at a time inside a MapView, fetching each bitmap on a background
 * task. onCreate reads the image list and start index from the extras that createIntent writes,
 * then calls setCurrentSlide. That method updates the arrows and caption, starts a
 * DownloadImageTask and shows a loading view. The task hands its bitmap to
 * onImageDownloadComplete, which turns it into a map or shows an error. Only one task is held at a
 * time: starting a new slide or destroying the activity cancels the pending one.
 */
package meridian.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

import meridian.MeridianSDKOverlayLayoutParams;
import meridian.lib.R;
import meridian.model.App;
import meridian.model.Image;
import meridian.model.MapInfo;
import meridian.model.Placemark;
import meridian.util.Dev;
import meridian.util.Net;
import meridian.util.ViewServer;
import meridian.view.InfoView;
import meridian.view.LoadingView;
import meridian.view.MapView;
import meridian.view.MapViewListener;
import meridian.view.PlacemarkLabel;

/**
 * Activity for shows a slideshow for the specified images.
 *
 */
public class SlideshowActivity extends Activity implements MapViewListener {
	public static final String IMAGES = "meridian.Images";
	public static final String START_INDEX = "meridian.StartIndex";

	private RelativeLayout controls;
	private ViewGroup contentLayout;
	private MapView mapView;
	private ImageButton leftButton;
	private ImageButton rightButton;
	private TextView caption;

	/** The image collection to display. */
	private List<Image> images;

	/** The index of the image to show. */
	private int currentSlideIndex;

	private DownloadImageTask downloadTask;

	/**
	 * Creates an Intent to show a slideshow starting with the specified image.
	 *
	 * @param app      the app whose context is used
	 * @param images   the collection of images to show
	 * @param startAt  index of the first image to show
	 * @return an Intent for showing the slideshow
	 */
	public static Intent createIntent(App app, List<Image> images, int startAt) {
		// The cast throws ClassCastException if the given List implementation is not Serializable;
		// onCreate reads the list back under the same IMAGES key.
		return new Intent(app.getContext(), SlideshowActivity.class)
			.putExtra(IMAGES, (Serializable) images)
			.putExtra(START_INDEX, startAt);
	}

	/**
	 * Creates an Intent to show a slideshow starting with the first image.
	 *
	 * @param app      the app whose context is used
	 * @param images   the collection of images to show
	 * @return an Intent for showing the slideshow
	 */
	public static Intent createIntent(App app, List<Image> images) {
		return SlideshowActivity.createIntent(app, images, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Dev.DEBUG) {
			ViewServer.get(this).addWindow(this);
		}
		setContentView(R.layout.mr_slideshow);

		// startAt is not range-checked, so it must be a valid index into a non-empty list;
		// getImage indexes the list directly with it.
		this.images = (List<Image>)getIntent().getSerializableExtra(IMAGES);
        this.currentSlideIndex = getIntent().getIntExtra(START_INDEX, 0);

		this.contentLayout = (ViewGroup)this.findViewById(R.id.mr_layout);
		this.controls = (RelativeLayout)this.findViewById(R.id.mr_controls);
		this.mapView = (MapView)this.findViewById(R.id.mr_mapView);
		this.leftButton = (ImageButton)this.findViewById(R.id.mr_leftButton);
		this.rightButton = (ImageButton)this.findViewById(R.id.mr_rightButton);
		this.caption = (TextView)this.findViewById(R.id.mr_caption);

		// Registering this activity as listener is what routes map taps to onMapViewClick, which
		// toggles the slide controls.
		this.mapView.overridePadding(0);
		this.mapView.setMapViewListener(this);
		this.mapView.getMapButtonsController().setExtraControlsVisible(false);

		// This must run after the view lookups above, because it sets the buttons, caption and
		// content layout.
		this.setCurrentSlide();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Dev.DEBUG) {
			ViewServer.get(this).setFocusedWindow(this);
		}
		// Zoom controls are shown only while the activity is resumed and hidden again in onPause.
		this.mapView.getMapButtonsController().getZoomControls().setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.mapView.getMapButtonsController().getZoomControls().setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (Dev.DEBUG) {
			ViewServer.get(this).removeWindow(this);
		}
		// cancel(true) stops onPostExecute from delivering a bitmap to the views of a destroyed
		// activity.
		if (this.downloadTask != null) {
			this.downloadTask.cancel(true);
		}
	}

	private void setCurrentSlide() {
		// A blank map clears the previous slide while the new bitmap downloads.
		this.mapView.setMap(new MapInfo());

		// The arrows bound the index. With three images, index 0 hides the left arrow and index 2
		// hides the right one, so leftClick and rightClick cannot step outside the list.
		this.leftButton.setVisibility((this.currentSlideIndex > 0) ? View.VISIBLE : View.GONE);
		this.rightButton.setVisibility((this.currentSlideIndex < this.images.size() - 1) ? View.VISIBLE : View.GONE);

		Image image = this.getImage();
		if (image != null) {
			this.caption.setText(image.caption);
			// The caption must be non-null; an empty caption hides the view.
			this.caption.setVisibility(image.caption.length() > 0 ? View.VISIBLE : View.GONE);
			// Cancelling the earlier task keeps a slow earlier download from overwriting the
			// current slide.
			if (this.downloadTask != null) {
				this.downloadTask.cancel(true);
			}
			this.downloadTask = (DownloadImageTask)new DownloadImageTask().execute(image.getUri());
			LoadingView.showInView(this.contentLayout, LoadingView.WHITE_LARGE);
		} else {
			// An empty list gets no download, so any loading view is hidden.
			this.caption.setVisibility(View.GONE);
			LoadingView.hideInView(this.contentLayout);
		}
	}

	private Image getImage() {
		// Returns null only when the list is empty.
		return (this.images.size() > 0) ? this.images.get(this.currentSlideIndex) : null;
	}

	public void onImageDownloadComplete(Bitmap image) {
		LoadingView.hideInView(this.contentLayout);
		// A null bitmap leaves a blank map and shows the not-loaded message instead.
		if (image != null) {
			this.mapView.setMap(new MapInfo(image));
		} else {
			this.mapView.setMap(new MapInfo());
			InfoView.showInView(this.contentLayout, InfoView.WHITE, getString(R.string.mr_slide_show_not_loaded));
		}
	}

	public void leftClick(View button) {
		// There is no bounds check here; the arrow visibility set in setCurrentSlide keeps the
		// index valid.
		this.currentSlideIndex--;
	    this.setCurrentSlide();
	}

	public void rightClick(View button) {
		this.currentSlideIndex++;
	    this.setCurrentSlide();
	}

	public void onMapViewClick() {
		// Both views take the new value derived from the controls' current state, so the zoom
		// controls and the arrows and caption toggle together.
		int visibility = (this.controls.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;
		this.mapView.getMapButtonsController().getZoomControls().setVisibility(visibility);
		this.controls.setVisibility(visibility);
	}

	/**
	 * The remaining listener callbacks have no use in a slideshow and do nothing or return null.
	 */
	public void onMapViewClick(float x, float y) { }
	public void onMapViewLayout() { }
	public void onMapViewDestinationButtonClick() { }
	public void onMapViewPlacemarkClick(Placemark placemark){ }
	public void onMapViewAbortCompass() { }
	public void onMapChanged(MapInfo map) { }
	public void onMapMatrixChanged(Matrix transform) { }

	@Override
	public PlacemarkLabel overlayForPlacemark(Placemark placemark, View anchor,
			MeridianSDKOverlayLayoutParams layoutParams) {
		return null;
	}

	@Override
	public MapInfo mapForIdentifier(String mapIdentifier) {
		return null;
	}

	/**
	 * Fetches only the first URI off the UI thread; onPostExecute runs on the UI thread, so the
	 * activity's views can be touched there.
	 */
	private class DownloadImageTask extends AsyncTask<Uri, Integer, Bitmap> {

		@Override
		protected Bitmap doInBackground(Uri... uris) {
			return Net.getBitmap(uris[0]);
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			SlideshowActivity.this.onImageDownloadComplete(result);
		}

	}
}
