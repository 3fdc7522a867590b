package app.dorsavo;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Shows the configured site address as a QR code, generated on the phone.
 */
public final class QrDialog {
    private QrDialog() {}

    /**
     * The address a QR code should point at, or "" when there is none worth
     * encoding. Fragments and query strings are cut off.
     */
    public static String pageAddress(String siteUrl) {
        if (siteUrl == null) return "";
        String u = siteUrl.trim();
        int cut = u.indexOf('#');
        if (cut >= 0) u = u.substring(0, cut);
        cut = u.indexOf('?');
        if (cut >= 0) u = u.substring(0, cut);
        // The scheme is checked case-insensitively, but the original spelling is returned. Any
        // other scheme, or a bare host, gives "".
        String low = u.toLowerCase(Locale.ROOT);
        return (low.startsWith("http://") || low.startsWith("https://")) ? u : "";
    }

    public static void show(Activity a) {
        String addr = pageAddress(Store.siteUrl(a));
        QrCode qr = null;
        if (!addr.isEmpty()) {
            try {
                qr = QrCode.encode(addr);
            } catch (IllegalArgumentException ignored) {
                // The address cannot be encoded; handled as no code below.
            }
        }
        if (qr == null) {
            Toast.makeText(a, R.string.qr_none, Toast.LENGTH_LONG).show();
            return;
        }
        Bitmap bmp = qr.toBitmap(12);
        // Cap the side at the smaller screen dimension: a code wider than the
        // screen cannot be scanned.
        int side = Math.min(a.getResources().getDisplayMetrics().widthPixels,
                a.getResources().getDisplayMetrics().heightPixels) - Ui.dpFixed(a, 80);

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(Ui.dpFixed(a, 20), Ui.dpFixed(a, 12), Ui.dpFixed(a, 20), Ui.dpFixed(a, 8));

        ImageView img = new ImageView(a);
        img.setImageBitmap(bmp);
        // A white background keeps light margins around the code inside the dark dialog.
        img.setBackgroundColor(Color.WHITE);
        img.setAdjustViewBounds(true);
        // The bitmap is scaled to fit the square side by side view.
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        col.addView(img, new LinearLayout.LayoutParams(side, side));

        TextView hint = Ui.text(a, a.getString(R.string.qr_hint), 14, Ui.TEXT, false);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, Ui.dpFixed(a, 12), 0, 0);
        col.addView(hint, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Scrolling keeps the hint reachable on short screens, where the square plus the text can
        // exceed the height.
        ScrollView sv = new ScrollView(a);
        sv.addView(col);

        AlertDialog d = new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.qr_title)
                .setView(sv)
                .setPositiveButton(R.string.close, null)
                .create();
        d.show();
        // Full screen brightness while the code is shown, to make it easier to scan.
        if (d.getWindow() != null) {
            WindowManager.LayoutParams lp = d.getWindow().getAttributes();
            lp.screenBrightness = 1.0f;
            d.getWindow().setAttributes(lp);
        }
    }
}
