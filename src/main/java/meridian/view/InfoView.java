package meridian.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import meridian.layout.LayoutHelper;

/**
 * Overlay with a centred message, filling its parent. At most one is kept per parent by
 * showInView.
 */
public class InfoView extends FrameLayout {
    /**
     * Style value for white text. Any other int passed as style gives gray.
     */
    public static int WHITE = 1;

    public InfoView(Context context, int style, String message) {
        super(context);
        // 12dp of padding on every side of the label, converted to pixels for this screen.
        int pad = LayoutHelper.convertDPToPix(context, 12);
        TextView label = new TextView(context);
        label.setText(message);
        label.setGravity(Gravity.CENTER);
        label.setPadding(pad, pad, pad, pad);
        // WHITE suits dark backgrounds; any other style gets the gray of LoadingView's label.
        label.setTextColor(style == WHITE ? Color.WHITE : 0xff333333);
        addView(label, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Show a message in this view, replacing any loading or info view already there.
     *
     * @param parent  View to show the message in
     * @param style   WHITE for white text, anything else for gray
     * @param message the text to show
     * @return InfoView
     */
    public static InfoView showInView(ViewGroup parent, int style, String message) {
        // Any LoadingView is removed first, so the message replaces a spinner instead of stacking
        // with it.
        LoadingView.hideInView(parent);
        hideInView(parent);

        InfoView infoView = new InfoView(parent.getContext(), style, message);
        // MATCH_PARENT makes the overlay cover the whole parent, so the label's centre gravity
        // centres it in the parent.
        parent.addView(infoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return infoView;
    }

    /**
     * Hide info view in this view.
     *
     * @param parent View to hide info view from.
     */
    public static void hideInView(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            // Only exact InfoView instances are removed; i-- keeps the index after a removal.
            if (parent.getChildAt(i).getClass().equals(InfoView.class)) {
                parent.removeViewAt(i--);
            }
        }
    }
}
