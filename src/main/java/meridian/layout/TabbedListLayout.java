/*
 * Stacks three parts vertically: a HeaderView tinted by the current app's theme, a padded
 * horizontal bar that addTab fills with equal-width TabSegments, and a content frame with id
 * android.R.id.list that takes the remaining height. Each TabSegment takes its background images
 * and text colours from the theme according to its position and selected state. Without a theme it
 * falls back to a plain fill and gray text. Both the layout and its segments need a current app,
 * since they read App.getCurrent().theme.
 */
package meridian.layout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import meridian.model.App;
import meridian.model.Theme;
import meridian.view.HeaderView;

/**
 * A header, a bar of segmented tabs and a content frame (android.R.id.list) below them.
 */
public class TabbedListLayout extends LinearLayout {
    /**
     * LEFT and RIGHT get the theme's end-segment images; MIDDLE gets the centre ones.
     */
    public enum TabPosition {LEFT, MIDDLE, RIGHT}

    private HeaderView header;
    private LinearLayout tabBar;

    public TabbedListLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutHelper lh = new LayoutHelper(context);

        header = new HeaderView(context);
        Theme theme = App.getCurrent().theme;
        if (theme != null) {
            header.setTint(theme.primaryColor, theme.titleColor, true);
        }
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        tabBar = new LinearLayout(context);
        tabBar.setOrientation(HORIZONTAL);
        // 8dp on every side, e.g. 16 pixels at density 2.
        int pad = lh.convertDPToPix(8);
        tabBar.setPadding(pad, pad, pad, pad);
        addView(tabBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        FrameLayout content = new FrameLayout(context);
        content.setId(android.R.id.list);
        // Height 0 with weight 1 gives the content all the height that the header and the tab bar
        // leave.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public HeaderView getHeader() {
        return header;
    }

    public ViewGroup getTabBar() {
        return tabBar;
    }

    /** Adds a tab of equal width to the bar; index is what the tab's getIndex() returns. */
    public TabSegment addTab(String title, int index, TabPosition pos) {
        TabSegment segment = new TabSegment(getContext(), title, index, pos);
        // Width 0 with weight 1 splits the bar equally, e.g. three tabs each get a third of the
        // width inside the padding.
        tabBar.addView(segment, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return segment;
    }

    /**
     * One tab: the current theme's segment images for its position, white text when selected and
     * the theme's secondary colour otherwise.
     */
    public static class TabSegment extends TextView {
        private final int index;

        public TabSegment(Context context, String title, int index, TabPosition pos) {
            super(context);
            // Set by the caller; nothing ties it to the segment's place in the bar.
            this.index = index;
            int pad = LayoutHelper.convertDPToPix(context, 8);
            setText(title);
            setGravity(Gravity.CENTER);
            setTypeface(Typeface.DEFAULT_BOLD);
            setPadding(pad, pad, pad, pad);

            Theme theme = App.getCurrent().theme;
            int secondary = (theme != null) ? theme.secondaryColor : Color.GRAY;
            Drawable normal, selected;
            if (theme == null) {
                // No theme: a plain selected fill so the white text stays readable
                normal = new ColorDrawable(Color.TRANSPARENT);
                selected = new ColorDrawable(secondary);
            } else if (pos == TabPosition.LEFT) {
                normal = copy(theme.getLeftSegment());
                selected = copy(theme.getLeftSegmentSelected());
            } else if (pos == TabPosition.RIGHT) {
                normal = copy(theme.getRightSegment());
                selected = copy(theme.getRightSegmentSelected());
            } else {
                normal = copy(theme.getCenterSegment());
                selected = copy(theme.getCenterSegmentSelected());
            }
            StateListDrawable background = new StateListDrawable();
            // The first matching state wins, so the selected image must come before the empty
            // state set, which matches every state.
            background.addState(new int[] {android.R.attr.state_selected}, selected);
            background.addState(new int[0], normal);
            setBackground(background);

            // The same order rule holds: selected text is white and every other state uses the
            // secondary colour, or gray without a theme.
            setTextColor(new ColorStateList(
                    new int[][] {new int[] {android.R.attr.state_selected}, new int[0]},
                    new int[] {Color.WHITE, secondary}));
        }

        /** The theme caches its drawables, so each segment draws its own copy. */
        private static Drawable copy(Drawable d) {
            Drawable.ConstantState state = d.getConstantState();
            // newDrawable gives a separate instance, so state or bounds set on one segment do not
            // reach the others; without a constant state the shared drawable is used as it is.
            return (state != null) ? state.newDrawable() : d;
        }

        public int getIndex() {
            return index;
        }
    }
}
