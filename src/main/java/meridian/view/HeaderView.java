/*
 * Builds a horizontal title bar in code. It holds four children in order: title text and title
 * image sharing the flexible slot, a hidden "Places" button, and a search button. The setTitle
 * overloads switch which title child is visible. setTint stores its colours so newTabIndicator can
 * match the header. onDraw adds a bottom shadow unless setHasTabs(true). A search click is passed
 * by reflection to the hosting activity.
 */
package meridian.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import meridian.app.PlacesActivity;
import meridian.layout.LayoutHelper;

/**
 * Title bar: a title (text or image), a "Places" button and a search button, in a tint.
 */
public class HeaderView extends LinearLayout {
    private TextView titleText;
    private UriImageView titleImage;
    private ImageButton searchButton;
    private Button meridianButton;
    private boolean hasTabs;
    /**
     * Last tint, read by newTabIndicator.
     */
    private int backgroundColor, textColor;
    private final Paint shadowPaint = new Paint();
    private LayoutHelper lh;

    public HeaderView(Context context) {
        this(context, null);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lh = new LayoutHelper(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // LayoutHelper converts dp to pixels for the 48dp minimum height and other sizes here.
        setMinimumHeight(lh.convertDPToPix(48));
        int pad = lh.convertDPToPix(6);
        setPadding(pad, 0, pad, 0);
        // The bottom shadow is drawn in onDraw
        setWillNotDraw(false);
        // Black at alpha 0x40, about a quarter opaque.
        shadowPaint.setColor(0x40000000);

        titleText = new TextView(context);
        titleText.setTextSize(20);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setSingleLine();
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the title the space the buttons leave. The text is
        // ellipsized at its end when it does not fit.
        addView(titleText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        titleImage = new UriImageView(context);
        titleImage.setScaleType(ImageView.ScaleType.FIT_START);
        titleImage.setAdjustViewBounds(true);
        titleImage.setVisibility(GONE);
        // Fixed 36dp height. FIT_START with adjustViewBounds keeps the image's aspect ratio and
        // aligns it to the start.
        addView(titleImage, new LayoutParams(0, lh.convertDPToPix(36), 1f));

        meridianButton = new Button(context);
        meridianButton.setText("Places");
        meridianButton.setVisibility(GONE);
        meridianButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context c = getContext();
                Intent intent = PlacesActivity.createIntent(c);
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK,
                // or startActivity throws.
                if (!(c instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                c.startActivity(intent);
            }
        });
        addView(meridianButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        searchButton = new ImageButton(context);
        searchButton.setImageResource(android.R.drawable.ic_menu_search);
        searchButton.setBackgroundColor(Color.TRANSPARENT);
        searchButton.setContentDescription("Search");
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callSearchClick(v);
            }
        });
        addView(searchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Default tint until a caller sets its own: dark grey gradient, white title.
        setTint(Color.DKGRAY, Color.WHITE, true);
    }

    /**
     * Calls the hosting activity's public searchClick(View); a host without one ignores the click.
     */
    private void callSearchClick(View v) {
        Context c = getContext();
        // Walks the ContextWrapper chain. A context without the method that is not a wrapper ends
        // the loop, and the click is ignored.
        while (c != null) {
            try {
                // getMethod finds only public methods, inherited ones included. A private or
                // differently typed searchClick is not found.
                Method m = c.getClass().getMethod("searchClick", View.class);
                m.invoke(c, v);
                return;
            } catch (NoSuchMethodException e) {
                // Look through wrappers (e.g. a themed context) for the activity
                c = (c instanceof ContextWrapper) ? ((ContextWrapper) c).getBaseContext() : null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                // An exception thrown inside searchClick is rethrown wrapped in a
                // RuntimeException, with the invocation wrapper removed.
                throw new RuntimeException(e.getCause());
            }
        }
    }

    public void setTitle(String title) {
        titleText.setText(title);
        titleText.setVisibility(VISIBLE);
        // Exactly one of the two title views stays visible after any setTitle call.
        titleImage.setVisibility(GONE);
    }

    public void setTitle(Drawable title) {
        titleImage.setImageUriWithoutLoading(null, title);
        titleImage.setVisibility(VISIBLE);
        titleText.setVisibility(GONE);
    }

    /** Shows the image at the URI (fetched through the image cache) in place of the title text. */
    public void setTitle(Uri title) {
        titleImage.setImageURI(title);
        titleImage.setVisibility(VISIBLE);
        titleText.setVisibility(GONE);
    }

    public void setSearchButtonVisible(boolean visible) {
        searchButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setMeridianButtonVisible(boolean visible) {
        meridianButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /** With tabs below it the header draws no bottom shadow. */
    public void setHasTabs(boolean hasTabs) {
        this.hasTabs = hasTabs;
        // Redraws so onDraw applies the new shadow choice.
        invalidate();
    }

    /**
     * Sets the background colour (a vertical gradient from a lighter shade when gradient is true)
     * and the title colour. Later tab indicators take the same colours.
     */
    public void setTint(int background, int text, boolean gradient) {
        backgroundColor = background;
        textColor = text;
        // Integer math per channel. For DKGRAY, 68 becomes 68 + 187*3/10 = 124, so the gradient
        // runs from 0x7C7C7C at the top to 0x444444. A channel can never pass 255.
        if (gradient) {
            // 30% of the way to white at the top
            int lighter = Color.rgb(
                    Color.red(background) + (255 - Color.red(background)) * 3 / 10,
                    Color.green(background) + (255 - Color.green(background)) * 3 / 10,
                    Color.blue(background) + (255 - Color.blue(background)) * 3 / 10);
            setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {lighter, background}));
        } else {
            setBackground(new ColorDrawable(background));
        }
        // Only the title text takes the text colour here. Indicators made earlier keep their old
        // colours.
        titleText.setTextColor(text);
    }

    /** A tab indicator (for TabHost.TabSpec.setIndicator) in the header's current tint. */
    public View newTabIndicator(Context c, String title, Drawable icon) {
        TextView indicator = new TextView(c);
        int pad = lh.convertDPToPix(8);
        indicator.setText(title);
        indicator.setGravity(Gravity.CENTER);
        indicator.setPadding(pad, pad, pad, pad);
        indicator.setTextColor(textColor);
        // Flat background colour, without the header's gradient.
        indicator.setBackgroundColor(backgroundColor);
        if (icon != null) {
            // The icon is placed above the text.
            indicator.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        }
        return indicator;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasTabs) {
            // A 2dp strip along the bottom edge, drawn inside the view's bounds after the
            // background and children.
            canvas.drawRect(0, getHeight() - lh.convertDPToPix(2), getWidth(), getHeight(), shadowPaint);
        }
    }

    public TextView getTitleView() {
        return titleText;
    }

    public ImageButton getSearchButton() {
        return searchButton;
    }
}
