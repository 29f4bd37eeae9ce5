/*
 * Extends the platform zoom button controller with two navigation buttons, a compass button, a
 * locate button and an optional one-line title. The constructor restyles the zoom controls and
 * inserts the navigation pair at the front of the zoom row. It puts compass, locate and title into
 * a full-width frame placed first in the controller's container, then hides navigation, compass
 * and title and wires the clicks. Clicks on the four added buttons come back to onClick, which
 * forwards each to whichever listener is set. setIgnoringInteractionEvents detaches them, and the
 * visibility setters hide whole groups.
 */
package meridian.view;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomButton;
import android.widget.ZoomButtonsController;
import android.widget.ZoomControls;

import meridian.lib.R;
import meridian.model.App;
import meridian.util.Dev;

/**
 * Adds compass and navigation buttons, plus a potential
 * {@link MapButtonsController#setTitle(String) title label} to a
 * {@link meridian.view.MapView map view}.
 */
public class MapButtonsController extends ZoomButtonsController implements View.OnClickListener {
	public interface OnNavigateListener { void onNavigate(boolean right); }
	public interface OnLocateListener { void onLocate(); }
	public interface OnCompassListener { void onCompassToggle(); }
	
	private OnNavigateListener navListener;
	private OnCompassListener compassListener;
	private OnLocateListener locateListener;
	private ImageButton left, right;
	private ImageButton compass, locate;
	private FrameLayout extraControls;
	private TextView title;

	public static final int NAV_GONE = 0;
	public static final int NAV_UP_DOWN = 1;
	public static final int NAV_LEFT_RIGHT = 2;

	public static final int COMPASS_GONE = 0;
	public static final int COMPASS_NORMAL = 1;
	public static final int COMPASS_TILT = 2;

	@SuppressWarnings("deprecation")
	public MapButtonsController(View ownerView) {
		super(ownerView);
		// Stops the controller from hiding its buttons by itself after a timeout.
		setAutoDismissed(false);

		// The cast relies on the zoom controls sitting in a FrameLayout; the WRAP_CONTENT height
		// set here carries into the copy made below, while the gravity is replaced there.
		FrameLayout.LayoutParams zoomLp = (FrameLayout.LayoutParams) getZoomControls().getLayoutParams();
		zoomLp.gravity = Gravity.RIGHT;
		zoomLp.height = LayoutParams.WRAP_CONTENT;

		getZoomControls().setPadding(0, 0, 0, 0);
		ZoomControls zoomControls = (ZoomControls) getZoomControls();
		ZoomButton zoomOut = (ZoomButton)zoomControls.getChildAt(0);
		ZoomButton zoomIn = (ZoomButton)zoomControls.getChildAt(1);
		// The ViewGroup.LayoutParams copy constructor takes only width and height, so the new
		// params keep the sizes set above and pin the row to the bottom-right corner.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(zoomControls.getLayoutParams());
		lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		zoomControls.setLayoutParams(lp);
		zoomIn.setPadding(zoomIn.getPaddingLeft(), zoomIn.getPaddingTop(), zoomIn.getPaddingRight(), 0);
		zoomOut.setBackgroundResource(R.drawable.mr_btn_zoom_down);
		zoomIn.setBackgroundResource(R.drawable.mr_btn_zoom_up);

		left = new ImageButton(ownerView.getContext());
		right = new ImageButton(ownerView.getContext());
		compass = new ImageButton(ownerView.getContext());
		locate = new ImageButton(ownerView.getContext());
		locate.setBackgroundResource(R.drawable.mr_btn_location);
		
		// After the inserts below, the row reads left, right, then the two original zoom buttons.
		// The right button's margin is therefore the gap between the navigation pair and the zoom
		// buttons, and the left margin offsets the row's first button.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.rightMargin = Dev.dp(16);
		right.setLayoutParams(llp);
		llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.leftMargin = Dev.dp(5);
		left.setLayoutParams(llp);

		extraControls = new FrameLayout(ownerView.getContext());
		extraControls.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dev.dp(70)));
		// Index 0 makes this frame the container's first child, so it is drawn first and later
		// children such as the zoom row draw over it where they overlap.
		getContainer().addView(extraControls, 0);

		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		flp.gravity = Gravity.LEFT | Gravity.BOTTOM;
		flp.leftMargin = Dev.dp(1);
		flp.bottomMargin = Dev.dp(1);
		// Compass and locate share one LayoutParams object and the same bottom-left spot, so
		// changing it moves both; setCompassButton never shows both at once.
		compass.setLayoutParams(flp);
		locate.setLayoutParams(flp);
		extraControls.addView(compass);
		extraControls.addView(locate);
		
		zoomControls.addView(left, 0);
		zoomControls.addView(right, 1);
		
		title = new TextView(ownerView.getContext());
		flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		flp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		title.setLayoutParams(flp);
		// The unit is pixels, so the value from Dev.sp(9) is taken as a pixel size.
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dev.sp(9));
		title.setBackgroundColor(0xc0ffffff);
		title.setTextColor(0xff333333);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setPadding(Dev.dp(7), Dev.dp(3), Dev.dp(7), Dev.dp(3));
		// Together with END ellipsizing, a long title is cut to one line ending in an ellipsis
		// instead of wrapping.
		title.setSingleLine();
		title.setMaxLines(1);
		title.setEllipsize(TextUtils.TruncateAt.END);
		extraControls.addView(title);

		// Starting state: navigation and compass hidden, locate shown only if the current app
		// supports location, clicks wired to onClick, and the title hidden.
		setNavigateButtons(NAV_GONE);
		setCompassButton(COMPASS_GONE);
		setIgnoringInteractionEvents(false);
		
		setTitle(null);
	}

	/** Set the string to display in a text field above the zoom controls. */
	public void setTitle(String t) {
		// Any non-null string, even an empty one, shows the label with its padding and background;
		// only null hides it.
		if (t != null) {
			title.setText(t);
			title.setVisibility(ViewGroup.VISIBLE);
		} else {
			title.setVisibility(ViewGroup.GONE);
		}
	}

	/**
	 * Any mode other than NAV_GONE shows both buttons. Only NAV_LEFT_RIGHT picks the prev/next
	 * drawables, so NAV_UP_DOWN and unknown values get the down/up pair.
	 */
	public void setNavigateButtons(int mode) {
		left.setVisibility(mode == NAV_GONE ? ViewGroup.GONE : ViewGroup.VISIBLE);
		right.setVisibility(mode == NAV_GONE ? ViewGroup.GONE : ViewGroup.VISIBLE);
		left.setBackgroundResource(mode == NAV_LEFT_RIGHT ? R.drawable.mr_btn_prev_down : R.drawable.mr_btn_down);
		right.setBackgroundResource(mode == NAV_LEFT_RIGHT ? R.drawable.mr_btn_next_up : R.drawable.mr_btn_up);
	}

	/**
	 * With COMPASS_GONE, locate takes the shared spot if App reports location support; otherwise
	 * both stay hidden, and any visible compass mode hides locate. Only COMPASS_NORMAL gets the
	 * plain compass drawable, so COMPASS_TILT and any other value get the tilt one.
	 */
	public void setCompassButton(int mode) {
		compass.setVisibility(mode == COMPASS_GONE ? ViewGroup.GONE : ViewGroup.VISIBLE);
		compass.setBackgroundResource(mode == COMPASS_NORMAL ? R.drawable.mr_btn_compass : R.drawable.mr_btn_compass_tilt);
		if (App.getCurrent().supportsLocation()) {
			locate.setVisibility(mode == COMPASS_GONE ? ViewGroup.VISIBLE : ViewGroup.GONE);
		} else {
			locate.setVisibility(ViewGroup.GONE);
		}
	}

	public void setOnNavigateListener(OnNavigateListener listener) {
		this.navListener = listener;
	}
	
	public void setOnCompassListener(OnCompassListener listener) {
		this.compassListener = listener;
	}

	public void setOnLocateListener(OnLocateListener listener) {
		this.locateListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by identity. A click on a button whose listener is null matches no
		// branch and is dropped, and onNavigate receives true for the right button and false for
		// the left.
		if (navListener != null && (v == right || v == left)) {
			navListener.onNavigate(v == right);
		} else if (compassListener != null && v == compass) {
			compassListener.onCompassToggle();
		} else if (locateListener != null && v == locate) {
			locateListener.onLocate();
		}
	}

	public void setNavigateLeftEnabled(boolean b) {
		left.setEnabled(b);
	}

	public void setNavigateRightEnabled(boolean b) {
		right.setEnabled(b);
	}

	/**
	 * Passing true detaches the four added buttons from onClick, so their clicks do nothing; the
	 * zoom buttons are not touched. Passing false attaches them again.
	 */
	public void setIgnoringInteractionEvents(boolean b) {
		left.setOnClickListener(b ? null : this);
		right.setOnClickListener(b ? null : this);
		compass.setOnClickListener(b ? null : this);
		locate.setOnClickListener(b ? null : this);
	}
	
	/**
	 * The navigation buttons are children of the zoom row, so hiding the row hides them too, along
	 * with compass, locate and title.
	 */
	public void setControlsVisible(boolean visible) {
		getZoomControls().setVisibility(visible ? View.VISIBLE : View.GONE);
		setExtraControlsVisible(visible);
	}
	
	/**
	 * Affects only the frame holding compass, locate and title; the zoom row and navigation
	 * buttons keep their state.
	 */
	public void setExtraControlsVisible(boolean visible) {
		extraControls.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
