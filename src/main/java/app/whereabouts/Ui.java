/*
 * Builds views in code with a shared dark palette. dp converts density-independent pixels using
 * the global scale k, and text multiplies its size by k, so raising k enlarges spacing and text
 * together. dpFixed leaves drawable corners and strokes unscaled. button, chip and iconButton each
 * go through pressable, which puts a rounded fill inside a ripple and makes the view clickable,
 * and then attach the click listener.
 */
package app.whereabouts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Small view helpers and the shared palette. */
final class Ui {
    private Ui() {}

    // k multiplies the dp-based helpers and text sizes; dpFixed ignores it.
    static float k = 1f;

    static int dp(Context c, float v) {
        // Example: v 10, k 1.2 and density 2 give round(24) = 24 px.
        return Math.round(v * k * c.getResources().getDisplayMetrics().density);
    }

    /** dp that ignores the scale - for drawables and anything that must not shrink. */
    static int dpFixed(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static final int BG = Color.parseColor("#0F1419");

    static GradientDrawable round(int color, float radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dpFixed(c, radiusDp));
        return d;
    }

    /** A rounded box with a visible outline. */
    static GradientDrawable outlined(int fill, int stroke, float radiusDp, Context c) {
        GradientDrawable d = round(fill, radiusDp, c);
        d.setStroke(dpFixed(c, 2), stroke);
        return d;
    }

    /** A circle, ringed unless ring is 0. */
    static GradientDrawable circle(int fill, int ring, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(fill);
        if (ring != 0) d.setStroke(dpFixed(c, 2), ring);
        return d;
    }

    static final int CARD = Color.parseColor("#1B232C"), BTN = Color.parseColor("#2A3440");
    static final int TEXT = Color.parseColor("#E8EAED"), DIM = Color.parseColor("#9AA5B1");
    static final int ACCENT = Color.parseColor("#5AB0FF"), ERR = Color.parseColor("#FF7A7A");

    static final int K_DIGIT = Color.parseColor("#33414F");
    static final int K_OP = Color.parseColor("#3B5877");
    static final int K_FUNC = Color.parseColor("#27323E");
    static final int K_CLEAR = Color.parseColor("#8A3B3B");
    static final int K_BACK = Color.parseColor("#8A5F25");

    /**
     * Entry 0 is 0, the same value that circle treats as no ring.
     */
    static final int[] ROW = {0, Color.parseColor("#FFD54F"), Color.parseColor("#64B5F6"), Color.parseColor("#81C784")};

    static TextView text(Context c, CharSequence s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // setTextSize takes sp, so the scaled size still follows the user's font setting.
        t.setTextSize(k * sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(t.getTypeface(), Typeface.BOLD);
        return t;
    }

    static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    static LinearLayout.LayoutParams lpMargin(Context c, int w, int h, float weight,
                                              int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, weight);
        p.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return p;
    }

    /** Gives a view a rounded fill with a ripple and makes it clickable. */
    static View pressable(View v, int bg, float radiusDp, Context c) {
        // The ripple is white at partial alpha. With a null mask it is clipped to the rounded
        // content drawable, so it never spills past the corners.
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.parseColor("#44FFFFFF")),
                round(bg, radiusDp, c), null));
        v.setClickable(true);
        return v;
    }

    static TextView button(Context c, CharSequence label, int bg, int fg, View.OnClickListener click) {
        TextView b = text(c, label, 15, fg, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        // The 44 dp minimum, scaled by k like the padding, keeps a short label from shrinking the
        // touch target.
        b.setMinHeight(dp(c, 44));
        pressable(b, bg, 10, c);
        b.setOnClickListener(click);
        return b;
    }

    /** An icon, tinted. */
    static ImageView icon(Context c, int res, int color) {
        ImageView v = new ImageView(c);
        v.setImageResource(res);
        v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return v;
    }

    /** A button with no frame, only the icon and the ripple. */
    static LinearLayout iconButton(Context c, int res, int sizeDp, View.OnClickListener click) {
        LinearLayout b = new LinearLayout(c);
        b.setGravity(Gravity.CENTER);
        // SRC_IN keeps only the icon's shape and paints it in TEXT, whatever colours the resource
        // has.
        b.addView(icon(c, res, TEXT), new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        // The transparent fill shows nothing until pressed. With k at 1, a fixed radius of 22 on
        // the 44 dp minimum box makes the ripple round.
        pressable(b, Color.TRANSPARENT, 22, c);
        b.setOnClickListener(click);
        b.setMinimumWidth(dp(c, 44));
        b.setMinimumHeight(dp(c, 44));
        return b;
    }

    static TextView chip(Context c, CharSequence label, boolean selected, View.OnClickListener click) {
        // A selected chip gets bold black text on the ACCENT fill. An unselected chip gets plain
        // TEXT on BTN.
        TextView b = text(c, label, 14, selected ? Color.BLACK : TEXT, selected);
        b.setGravity(Gravity.CENTER);
        b.setSingleLine(true);
        b.setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8));
        b.setMinHeight(dp(c, 40));
        pressable(b, selected ? ACCENT : BTN, 20, c);
        b.setOnClickListener(click);
        return b;
    }
}
