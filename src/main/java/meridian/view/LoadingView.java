package meridian.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import meridian.lib.R;

/**
 * Overlay with a progress indicator and label, inflated from mr_loading. At most one is kept per
 * parent by showInView.
 */
public class LoadingView extends RelativeLayout {
    public static int WHITE_LARGE = 0, WHITE = 1, WHITE_LOW = 2, GRAY = 3;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.mr_loading, this);
    }

    @SuppressLint("NewApi")
    public void setViewBackground(Drawable d) {
        if (Build.VERSION.SDK_INT < 16) //noinspection deprecation
            setBackgroundDrawable(d);
        else
            setBackground(d);
    }

    public TextView getLabel() {
        return (TextView) findViewById(R.id.mr_label);
    }

    /**
     * Show loading view in this view.
     *
     * @param parent           View to show loading view in
     * @param loadingViewStyle One of WHITE_LARGE, WHITE, WHITE_LOW, or GRAY
     * @return LoadingView
     */
    public static LoadingView showInView(ViewGroup parent, int loadingViewStyle) {
        return showInView(parent, loadingViewStyle, false);
    }

    /**
     * Show loading view in this view.
     *
     * @param parent           View to show loading view in
     * @param loadingViewStyle One of WHITE_LARGE, WHITE, WHITE_LOW, or GRAY
     * @param inBezel          True to show the loading view in a bezel
     * @return LoadingView
     */
    @SuppressLint("NewApi")
    public static LoadingView showInView(ViewGroup parent, int loadingViewStyle, boolean inBezel) {
        // Hide any other info or loading views
        InfoView.hideInView(parent);
        hideInView(parent);

        LoadingView loadingView = new LoadingView(parent.getContext(), null);

        LinearLayout bezel = (LinearLayout) loadingView.findViewById(R.id.mr_bezel);
        ProgressBar progressLarge = (ProgressBar) loadingView.findViewById(R.id.mr_progressLarge);
        ProgressBar progressSmall = (ProgressBar) loadingView.findViewById(R.id.mr_progressSmall);
        TextView label = (TextView) loadingView.findViewById(R.id.mr_label);

        // Center the bezel
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(bezel.getLayoutParams());
        // Together with ALIGN_PARENT_TOP and CENTER_IN_PARENT, this centers the bezel. WHITE_LOW
        // then removes the top rule and adds a bottom margin instead.
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        lp.setMargins(0, 0, 0, 0); // Reset margins

        // Position the bezel in the bottom quarter
        if (loadingViewStyle == LoadingView.WHITE_LOW) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);

            // If the parent has not been measured yet, calculate the offset from the screen instead
            int yOffset;
            // A height of 1 or less means the parent has not been laid out yet. In that case a
            // quarter of the display height is used.
            if (parent.getMeasuredHeight() <= 1) {
                WindowManager windowManager = (WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE);
                // Display.getSize exists only from API 13. Older devices use the deprecated
                // getHeight.
                if (Build.VERSION.SDK_INT > 12) {
                    Point size = new Point();
                    windowManager.getDefaultDisplay().getSize(size);
                    yOffset = Math.round(size.y * 0.25f);
                } else {
                    Display display = windowManager.getDefaultDisplay();
                    yOffset = Math.round((display.getHeight() * 0.25f));
                }
            } else {
                yOffset = Math.round((parent.getMeasuredHeight() * 0.25f));
            }

            // The bottom margin lifts the bezel by a quarter of the height. For example, 1200 px
            // gives a 300 px lift.
            lp.setMargins(0, 0, 0, yOffset);
        }

        bezel.setLayoutParams(lp);

        // Add background for the bezel
        if (inBezel) {
            LoadingView.setViewsBackground(bezel, loadingView.getResources().getDrawable(R.drawable.mr_bezel));
        }

        if (loadingViewStyle == LoadingView.WHITE || loadingViewStyle == LoadingView.WHITE_LOW) {
            label.setTextColor(Color.WHITE);
        } else if (loadingViewStyle == LoadingView.WHITE_LARGE) {
            // The large style shows only the large spinner, with no label. GRAY keeps the layout
            // defaults.
            label.setVisibility(View.GONE);
            progressSmall.setVisibility(View.GONE);
            progressLarge.setVisibility(View.VISIBLE);
        }

        if (inBezel) {
            // Add drop shadow for the label in the bezel
            label.setShadowLayer(0.1f, 0, 1, Color.argb(128, 0, 0, 0));
        }
        parent.addView(loadingView);
        return loadingView;
    }

    @SuppressLint("NewApi")
    private static void setViewsBackground(View v, Drawable d) {
        if (Build.VERSION.SDK_INT < 16) //noinspection deprecation
            v.setBackgroundDrawable(d);
        else
            v.setBackground(d);
    }

    /**
     * Hide loading view in this view.
     *
     * @param parent View to hide loading view from.
     */
    public static void hideInView(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            // Only exact LoadingView instances are matched. i-- keeps the index correct after each
            // removal shifts the remaining children down.
            if (parent.getChildAt(i).getClass().equals(LoadingView.class)) {
                parent.removeViewAt(i--);
            }
        }
    }

}
