/*
 * Draws one list row by hand on the canvas: a background, an optional square thumbnail from the
 * image cache, an ellipsized bold title and an optional right label, then a subtitle, flight
 * attributes or a clipped description, and finally a disclosure mask and divider lines. setStyle
 * stores the style and sets the row height, and setItem takes the title, builds the thumbnail URI
 * and lays out the description; both read listStyle, so the style should be set before the item.
 * Paints, mask bitmaps and edge rects are static and shared by every row, so each draw resets what
 * it uses. A missing thumbnail is requested during onDraw with this view as listener, and
 * imageLoaded redraws the row.
 */
package meridian.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

import meridian.layout.LayoutHelper;
import meridian.lib.R;
import meridian.model.App;
import meridian.model.ListInfo;
import meridian.model.ListItem;
import meridian.model.ListItemDataSource;
import meridian.model.Theme;
import meridian.server.MeridianUri;
import meridian.util.Dev;
import meridian.util.ImageCache;

public class ListItemView extends View implements ImageCache.Listener {

    /**
     * Standard height for a list is 44
     */
    public static int ROW_HEIGHT = 44;
    /**
     * Row heights are in dp and converted to pixels in setStyle; the fat height is also the
     * thumbnail size requested and the width reserved beside the description.
     */
    public static int ROW_HEIGHT_FLIGHT = 55;
    public static int ROW_HEIGHT_FAT = 85;
    /**
     * Used as raw pixels for the left margin and in disclosureMargin, but converted from dp when
     * sizing the description.
     */
    private static int MARGIN = 8;

    /**
     * NONE hides the disclosure and DIRECTIONS swaps the mask; null or any other value draws the
     * standard mask.
     */
    public ListInfo.DisclosureStyle disclosureStyle;
    /**
     * When set, a square as wide as the row is reserved on the left even before the image arrives.
     */
    public boolean drawThumb = false;
    /**
     * Read only by the glass style, to skip the bottom divider.
     */
    public boolean isLast = false;
    public String subtitle;
    public String rightLabel;
    private String title = "";
    private Context context;
    /**
     * Whole-view bounds set in onSizeChanged; used as the destination for backgrounds and as the
     * right edge for right-aligned text.
     */
    private Rect frame;
    /**
     * Kept so that rebinding can cancel the load started for the previous item.
     */
    private Uri thumbUri;
    private ListInfo.Style listStyle;
    private LayoutHelper lh;

    // Static paints and drawables
    private static TextPaint titlePaint, subtitlePaint;
    private static Paint bottomDividerPaint, topDividerPaint, thumbEdgePaint, glassDisclosurePaint;
    private static Bitmap disclosureMask, glassHighlight, directionsDisclosureMask;
    private static Rect bottomEdge, topEdge, thumbRightEdge, thumbBottomEdge, thumbRect;

    // Description (for FAT lists)
    private StaticLayout descLayout;
    /**
     * Clip for the description, built on the first fat draw and then reused: layout width by three
     * lines.
     */
    private RectF descRect;
    private ListItemDataSource item;

    public ListItemView(Context c) {
        super(c);
        context = c;
        lh = new LayoutHelper(context);
        frame = new Rect();
        topEdge = new Rect();
        bottomEdge = new Rect();
        thumbRect = new Rect();
        thumbRightEdge = new Rect();
        thumbBottomEdge = new Rect();

        if (ListItemView.disclosureMask == null) {
            ListItemView.disclosureMask = BitmapFactory.decodeResource(context.getResources(), R.drawable.mr_disclosure_indicator);
        }
        if (ListItemView.directionsDisclosureMask == null) {
            ListItemView.directionsDisclosureMask = BitmapFactory.decodeResource(context.getResources(), R.drawable.mr_disclosure_directions);
        }

        // Shared paints are created by the first row, before onSizeChanged lays out a description
        // with subtitlePaint. They are static, so each draw resets color, alignment and typeface.
        if (ListItemView.titlePaint == null) {
            ListItemView.titlePaint = new TextPaint();
            ListItemView.titlePaint.setStyle(Paint.Style.FILL);
            ListItemView.titlePaint.setTextSize(16.0f * Dev.DENSITY);
            ListItemView.titlePaint.setTypeface(Typeface.DEFAULT_BOLD);

            ListItemView.subtitlePaint = new TextPaint();
            ListItemView.subtitlePaint.setStyle(Paint.Style.FILL);
            ListItemView.subtitlePaint.setTextSize(13.0f * Dev.DENSITY);

            ListItemView.topDividerPaint = new Paint();
            ListItemView.bottomDividerPaint = new Paint();
            ListItemView.thumbEdgePaint = new Paint();
            ListItemView.thumbEdgePaint.setColor(gray(0.0f, 0.15f));

            ListItemView.glassDisclosurePaint = new Paint();
            ListItemView.glassDisclosurePaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
        }

        // Must follow the LayoutHelper setup, because setStyle converts the row height from dp.
        this.setStyle(ListInfo.Style.DEFAULT);
    }

    /**
     * Cancels the previous thumbnail load before thumbUri is replaced. A thumbnail is requested at
     * 85 for fat rows and 44 otherwise; a null or empty image URL leaves no URI, so only the
     * reserved space is drawn.
     */
    public void setItem(ListItemDataSource item) {
        App.getImageCache().cancelLoadForUri(this.thumbUri);
        this.item = item;
        this.title = item.getTitle();
        int h;

        if (item.getImageURL() != null && item.getImageURL().length() > 0) {
            h = (this.listStyle == ListInfo.Style.FAT ? ROW_HEIGHT_FAT : ListItemView.ROW_HEIGHT);
            this.thumbUri = MeridianUri.GAEImageUri(item.getImageURL(), h, true);
        } else {
            this.thumbUri = null;
        }
        // A reused row keeps its size, so the description is laid out again for the new item.
        if (getWidth() > 0) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
    }

    /**
     * For example, FLIGHTS gives a 55 dp row. Only the layout params and the field change; no
     * redraw or description layout happens here.
     */
    public void setStyle(ListInfo.Style style) {
        this.listStyle = style;
        int height;
        if (style == ListInfo.Style.FAT)
            height = ROW_HEIGHT_FAT;
        else if (style == ListInfo.Style.FLIGHTS)
            height = ROW_HEIGHT_FLIGHT;
        else
            height = ROW_HEIGHT;
        this.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, lh.convertDPToPix(height)));
    }

    /**
     * rightLabel, disclosureStyle and the layout params are left as they are, so the caller must
     * set them again.
     */
    public void prepareForReuse() {
        this.title = "";
        this.subtitle = null;
        this.item = null;
        this.thumbUri = null;
        this.listStyle = ListInfo.Style.DEFAULT;
        this.isLast = false;
        this.drawThumb = false;
    }

    @Override
    public void imageLoaded(Bitmap image) {
        // The bitmap is not kept; the redraw fetches it from the cache by thumbUri.
        invalidate();
    }

    @Override
    public void imageLoadFailed(Uri uri) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        frame.set(0, 0, w, h);
        // Two 1 dp strips along the right and bottom of the left square of side h frame the
        // thumbnail.
        thumbRightEdge.set(h - lh.convertDPToPix(1), 0, h, h);
        thumbBottomEdge.set(0, h - lh.convertDPToPix(1), h, h);

        // Lay out the description for FAT lists once per size change or item rather than on every
        // draw.
        if (this.listStyle == ListInfo.Style.FAT) {
            // For example, at density 2 with w = 720 and a 30 px mask: 720 - 170 - 30 - 32 = 488
            // px of text width, reserved whether or not a thumbnail is drawn.
            int descWidth = w - lh.convertDPToPix(ROW_HEIGHT_FAT) - disclosureMask.getWidth() - lh.convertDPToPix(MARGIN * 2);
            // Requires item to be set. The 1.2 line spacing multiplier is reused in the three-line
            // clip height in onDraw.
            descLayout = new StaticLayout(stripHTML(item.getDescription()), subtitlePaint, descWidth, Layout.Alignment.ALIGN_NORMAL, 1.2f, 0f, false);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws so that the pressed background, colors and dividers follow the press state.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Theme theme = App.getCurrent().theme;
        boolean darkTheme = theme.innerStyle == Theme.Style.DARK;
        boolean glassStyle = (this.listStyle == ListInfo.Style.GLASS);
        boolean fatStyle = (this.listStyle == ListInfo.Style.FAT);
        boolean flightStyle = (this.listStyle == ListInfo.Style.FLIGHTS);
        boolean hasSubtitle = (this.subtitle != null);
        boolean isPressed = isPressed();

        float marginLeft = (glassStyle ? 0 : MARGIN);
        // Title baseline; the 12 and 6 below are subtracted as raw pixels, so at density 2 a plain
        // row's 56 px becomes 44 with a subtitle.
        float titleHeight = lh.convertDPToPix((fatStyle ? 20 : 28));

        // Shift title up if we have a subtitle or a flight
        if (hasSubtitle)
            titleHeight -= 12;
        else if (flightStyle)
            titleHeight -= 6;

        int titleColor;
        int titleShadow;

        if (glassStyle) {
            titleColor = gray(1.0f, 0.9f);
            titleShadow = Color.BLACK;
        } else {
            if (darkTheme) {
                titleColor = Color.WHITE;
                titleShadow = gray(0, (isPressed ? 0 : 1f));
            } else {
                titleColor = (isPressed ? Color.WHITE : theme.secondaryColor);
                float shadowAlpha = (isPressed ? 0 : 1f);
                // In a light theme the shadow is opaque white at rest and fully transparent when
                // pressed.
                titleShadow = gray((isPressed ? 0 : 1f), shadowAlpha);
            }
        }

        // Draw background
        if (glassStyle) {
            if (isPressed) {
                if (ListItemView.glassHighlight == null) {
                    // Decoded lazily, on the first pressed glass row only.
                    ListItemView.glassHighlight = BitmapFactory.decodeResource(context.getResources(), R.drawable.mr_glass_cell_highlight);
                }
                canvas.drawBitmap(ListItemView.glassHighlight, null, frame, null);
            }
        } else {
            if (isPressed) {
                canvas.drawBitmap(theme.listSelectedBackground, null, frame, null);
            } else {
                canvas.drawPaint(theme.listBackgroundPaint);
            }
        }

        // Draw thumbnail if there is one
        thumbRect.set(0, 0, 0, 0);
        if (drawThumb) {
            // Text is shifted by the row height even while the image is still loading, so it
            // doesn't move when the image arrives.
            marginLeft += this.getHeight();
            if (this.thumbUri != null) {
                Bitmap thumb = App.getImageCache().cachedImageForUri(this.thumbUri);
                if (thumb != null) {
                    thumbRect.set(0, 0, getHeight(), getHeight());
                    canvas.drawBitmap(thumb, null, thumbRect, null);
                    canvas.drawRect(thumbRightEdge, thumbEdgePaint);
                    canvas.drawRect(thumbBottomEdge, thumbEdgePaint);
                } else {
                    // The cache calls imageLoaded on this view, which invalidates and brings the
                    // row back here.
                    App.getImageCache().loadImageForUri(this.thumbUri, this);
                }
            }
        }

        // Draw title
        titlePaint.setTextAlign(Paint.Align.LEFT);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        titlePaint.setColor(titleColor);
        titlePaint.setShadowLayer(1, 0, (darkTheme ? -1 : 1), titleShadow);
        // For example, width 720 with margin 8 and a 30 px mask leaves 720 - 8 - 46 = 666 px
        // before ellipsizing.
        float titleWidth = getWidth() - marginLeft - disclosureMargin();
        CharSequence title = TextUtils.ellipsize(this.title, titlePaint, titleWidth, TextUtils.TruncateAt.END);
        canvas.drawText((String) title, marginLeft, titleHeight, titlePaint);

        // Draw right aligned label if present
        if (this.rightLabel != null) {
            titlePaint.setTextAlign(Paint.Align.RIGHT);
            titlePaint.setTypeface(Typeface.DEFAULT);
            canvas.drawText(this.rightLabel, frame.width() - disclosureMargin(), titleHeight, titlePaint);
        }

        subtitlePaint.setColor(titleColor);
        subtitlePaint.setTextAlign(Paint.Align.LEFT);
        subtitlePaint.setTypeface(Typeface.DEFAULT);

        if (flightStyle) {
            // The flight line sits 32 px below the title baseline.
            float y = titleHeight + 32;

            // Only plain list items carry flight attributes
            if (this.item.getClass().equals(ListItem.class)) {
                ListItem i = (ListItem) this.item;

                // Gather all the attrs
                String flightNum = i.attributes.optString("flight", null);
                String status = i.attributes.optString("status", null);
                String location = i.attributes.optString("location", null);

                float padding = 0;

                // Draw flight
                if (flightNum != null) {
                    canvas.drawText(flightNum, marginLeft, y, subtitlePaint);
                }

                // Draw location (right aligned)
                subtitlePaint.setTextAlign(Paint.Align.RIGHT);
                if (location != null) {
                    if (status != null) {
                        // With both fields present, location reads as "at" plus the location, and
                        // padding pushes the status to its left.
                        location = String.format("at %s", location);
                    }
                    padding = subtitlePaint.measureText(location) + 3;
                    canvas.drawText(location, frame.width() - disclosureMargin(), y, subtitlePaint);
                }

                // Draw status (right aligned, next to location)
                if (status != null) {
                    subtitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
                    // "On Time" must match exactly, while the other two match as substrings; any
                    // other status keeps the title color.
                    if (status.equals("On Time")) {
                        subtitlePaint.setColor(Color.parseColor("#30963c"));
                    } else if (status.contains("Delayed")) {
                        subtitlePaint.setColor(Color.parseColor("#d99c1a"));
                    } else if (status.contains("Canceled")) {
                        subtitlePaint.setColor(Color.parseColor("#d94434"));
                    }
                    // For example, a 100 px location gives padding 103, so the status ends 103 px
                    // left of the location's right edge.
                    canvas.drawText(status, frame.width() - padding - disclosureMargin(), y, subtitlePaint);
                }
            }
        } else if (this.subtitle != null) {
            float y = titleHeight + 25;
            canvas.drawText(this.subtitle, marginLeft, y, subtitlePaint);
        } else if (fatStyle && descLayout != null) {
            // Draw the description clipped to 3 lines.
            float y = titleHeight + 10;
            canvas.save();
            canvas.translate(marginLeft, y);

            if (this.descRect == null) {
                // For example, 30 px font spacing gives 30 × 1.2 × 3 = 108 px, so lines past the
                // third are clipped.
                this.descRect = new RectF(0, 0, descLayout.getWidth(), subtitlePaint.getFontSpacing() * descLayout.getSpacingMultiplier() * 3f);
            }
            canvas.clipRect(this.descRect);
            descLayout.draw(canvas);
            canvas.restore();
        }

        // Draw disclosure
        if (disclosureStyle != ListInfo.DisclosureStyle.NONE) {
            // The paint's color filter tints the mask; the glass paint turns it white through
            // SRC_ATOP.
            Paint p;
            if (glassStyle)
                p = ListItemView.glassDisclosurePaint;
            else if (isPressed)
                p = theme.listSelectedDisclosurePaint;
            else
                p = theme.listDisclosurePaint;
            Bitmap bm = ListItemView.disclosureMask;
            if (disclosureStyle == ListInfo.DisclosureStyle.DIRECTIONS) {
                bm = ListItemView.directionsDisclosureMask;
            }
            canvas.drawBitmap(bm, null, disclosureRect(), p);
        }

        // Draw dividers
        topEdge.set(thumbRect.right, 0, getWidth(), lh.convertDPToPix(1));
        bottomEdge.set(thumbRect.right, getHeight() - lh.convertDPToPix(1), getWidth(), getHeight());

        // Glass rows get only a bottom line; pressed non-glass rows get no dividers at all.
        if (glassStyle) {
            bottomDividerPaint.setColor(gray(1.0f, 0.4f));
            // Draw a bottom line if not the last cell.
            if (!this.isLast) {
                canvas.drawRect(bottomEdge, bottomDividerPaint);
            }
        } else if (!isPressed) {
            topDividerPaint.setColor(gray(1.0f, darkTheme ? .15f : 1f));
            bottomDividerPaint.setColor(gray(0.0f, darkTheme ? .25f : .075f));
            canvas.drawRect(topEdge, topDividerPaint);
            canvas.drawRect(bottomEdge, bottomDividerPaint);
        }
    }

    private String stripHTML(String s) {
        // Parses the description as HTML and keeps its text, so tags don't show in the layout.
        return Html.fromHtml(s).toString();
    }

    private float disclosureMargin() {
        // Pixels reserved at the right: the mask width plus 16 px, e.g. 46 px for a 30 px mask.
        return (disclosureMask.getWidth() + (MARGIN * 2));
    }

    /**
     * The mask sits 10 px from the right edge, or flush in glass style, and is centered
     * vertically; e.g. 720 × 88 with a 30 × 40 mask gives left 680 and top 24.
     */
    private RectF disclosureRect() {
        boolean isGlass = this.listStyle == ListInfo.Style.GLASS;
        float leftPadding = (!isGlass ? 10 : 0);
        float l = getWidth() - leftPadding - disclosureMask.getWidth();
        float t = (getHeight() - disclosureMask.getHeight()) / 2;
        float r = l + disclosureMask.getWidth();
        float b = t + disclosureMask.getHeight();
        return new RectF(l, t, r, b);
    }

    /**
     * Converts fractions to 0–255 by rounding; gray(0, 0.15) gives alpha 38 over black.
     */
    private int gray(float g, float a) {
        int alpha = Math.round(255.0f * a);
        int gray = Math.round(255.0f * g);
        return Color.argb(alpha, gray, gray, gray);
    }


}
