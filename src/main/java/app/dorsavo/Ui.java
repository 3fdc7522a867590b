package app.dorsavo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's look, as code rather than markup. Sizes are held in density-
 * independent points.
 */
public final class Ui {
    public static final int BG = 0xFF0F1419, CARD = 0xFF1B232C, BTN = 0xFF2A3440;
    public static final int TEXT = 0xFFE8EAED, DIM = 0xFF9AA5B1, ACCENT = 0xFFFFB300;
    public static final int GOOD = 0xFF66BB6A, WARN = 0xFFEF6C5B;

    /** Scale applied to text sizes and to dp(). */
    public static float scale = 1f;

    private Ui() {}

    public static int dp(Context c, float v) {
        // E.g. scale 1.2, v 10 and density 2 give 24 px.
        return Math.round(scale * v * c.getResources().getDisplayMetrics().density);
    }

    /** Size that does NOT follow the scale. */
    public static int dpFixed(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    public static GradientDrawable round(int color, float radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        // Corner radii use the fixed size, so corners keep their shape when the scale changes.
        g.setCornerRadius(dpFixed(c, radiusDp));
        return g;
    }

    public static View pressable(View v, int color, float radiusDp, Context c) {
        GradientDrawable base = round(color, radiusDp, c);
        // With no mask, the ripple is clipped to the rounded base and stays inside its corners.
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44FFFFFF), base, null));
        v.setClickable(true);
        return v;
    }

    public static TextView text(Context c, CharSequence s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // setTextSize takes sp, so text follows both the scale and the user's font scale.
        t.setTextSize(scale * sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(t.getTypeface(), Typeface.BOLD);
        return t;
    }

    public static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    public static LinearLayout.LayoutParams lpMargin(Context c, int w, int h, float weight,
                                                     int ml, int mt, int mr, int mb) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, weight);
        p.setMargins(dp(c, ml), dp(c, mt), dp(c, mr), dp(c, mb));
        return p;
    }

    public static TextView button(Context c, CharSequence label, int bg, int fg, View.OnClickListener on) {
        TextView b = text(c, label, 15, fg, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        b.setMinHeight(dp(c, 44));
        pressable(b, bg, 10, c);
        b.setOnClickListener(on);
        return b;
    }

    /** An icon tinted in one color. */
    public static ImageView icon(Context c, int drawable, int color) {
        ImageView v = new ImageView(c);
        v.setImageResource(drawable);
        // SRC_IN keeps the icon's shape and paints it entirely in the one color.
        v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return v;
    }

    /** A control made of an icon over its caption, pressed as one. */
    public static LinearLayout iconButton(Context c, int drawable, CharSequence caption,
                                          int sizeDp, int bg, int iconColor, View.OnClickListener on) {
        LinearLayout b = new LinearLayout(c);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 8), dp(c, 8), dp(c, 8), dp(c, 6));
        b.addView(icon(c, drawable, iconColor),
                new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        TextView label = text(c, caption, 11, DIM, false);
        label.setGravity(Gravity.CENTER);
        b.addView(label);
        pressable(b, bg, 12, c);
        b.setOnClickListener(on);
        return b;
    }

    /** The icon an iconButton carries, so its state can be redrawn in place. */
    public static ImageView iconOf(LinearLayout control) {
        // This relies on iconButton adding the icon first and the caption second; changing that
        // order breaks both casts.
        return (ImageView) control.getChildAt(0);
    }

    /** The caption an iconButton carries. */
    public static TextView captionOf(LinearLayout control) {
        return (TextView) control.getChildAt(1);
    }

    public static View space(Context c, int heightDp) {
        View v = new View(c);
        // The width is 1 px, and only the height matters.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, heightDp)));
        return v;
    }
}
