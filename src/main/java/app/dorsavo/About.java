/*
 * Builds a centred column of four text lines (icon, name, version and tagline), each smaller or
 * dimmer than the one above it, and shows it in a dark system dialog with one close button.
 */
package app.dorsavo;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The About box: icon, name, version and tagline on the dark dialog look. */
final class About {
    private About() {}

    static void show(Activity a, String icon, String name, String version, String tagline) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(Ui.dpFixed(a, 20), Ui.dpFixed(a, 20), Ui.dpFixed(a, 20), Ui.dpFixed(a, 8));
        TextView[] lines = {Ui.text(a, icon, 44, Ui.TEXT, false), Ui.text(a, name, 22, Ui.TEXT, true),
                Ui.text(a, version, 14, Ui.DIM, false), Ui.text(a, tagline, 15, Ui.TEXT, false)};
        for (TextView t : lines) {
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, Ui.dpFixed(a, 4), 0, Ui.dpFixed(a, 4));
            col.addView(t);
        }
        // A null listener on the positive button only dismisses the dialog, so closing it does
        // nothing else.
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
            .setView(col).setPositiveButton(R.string.close, null).show();
    }
}
