/*
 * Builds the app's dark-themed dialogs on top of AlertDialog, using views and colours from the Ui
 * helpers. text shows scrollable, selectable text, and words and info only assemble a track's
 * lyrics or details into one string and hand it to text. menu lays out its own pressable rows and
 * reports the tapped index. prompt wraps a FixedCursorEditText and passes the typed text to a
 * callback on OK.
 */
package app.dorsavo;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** Felles dialog-bygg for appen (tekstkort, valgmeny, navne-prompt, sangtekst, info). */
final class Dialogs {

    private Dialogs() {}

    /** Scrollbar tekst-dialog. */
    static void text(Activity a, String title, CharSequence body) {
        TextView tv = Ui.text(a, body, 15, Ui.TEXT, false);
        tv.setLineSpacing(0, 1.15f);
        tv.setTextIsSelectable(true);
        tv.setPadding(Ui.dpFixed(a, 20), Ui.dpFixed(a, 12), Ui.dpFixed(a, 20), Ui.dpFixed(a, 12));
        ScrollView sv = new ScrollView(a);
        sv.addView(tv);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
            .setTitle(title).setView(sv).setPositiveButton(R.string.close, null).show();
    }

    /** Valgmeny: tydelige mørke rader med trykk-tilstand (ingen system-list-dialog). */
    static void menu(Activity a, CharSequence title, String[] labels, IntConsumer onPick) {
        // The dialog sits in a one-element array so the row click lambdas can reach it. It is
        // filled in only after every row exists, and taps can only happen once it is shown.
        AlertDialog[] dlg = new AlertDialog[1];
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackground(Ui.round(Ui.CARD, 12, a));
        if (title != null && title.length() > 0) {
            TextView th = Ui.text(a, title, 17, Ui.ACCENT, true);
            th.setSingleLine(true);
            th.setEllipsize(TextUtils.TruncateAt.END);
            th.setPadding(Ui.dpFixed(a, 20), Ui.dpFixed(a, 16), Ui.dpFixed(a, 20), Ui.dpFixed(a, 8));
            col.addView(th);
        }
        LinearLayout rows = new LinearLayout(a);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < labels.length; i++) {
            final int which = i;
            TextView row = Ui.text(a, labels[i], 16, Ui.TEXT, false);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setMinHeight(Ui.dpFixed(a, 52));
            row.setPadding(Ui.dpFixed(a, 20), Ui.dpFixed(a, 10), Ui.dpFixed(a, 20), Ui.dpFixed(a, 10));
            Ui.pressable(row, 0, 0, a);
            // Each row closes the dialog first and then reports the index it captured, so tapping
            // the third label passes 2 to onPick.
            row.setOnClickListener(v -> {
                dlg[0].dismiss();
                onPick.accept(which);
            });
            rows.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Only the rows scroll, so a long label list stays inside the dialog while the title above
        // stays fixed.
        ScrollView scroller = new ScrollView(a);
        scroller.addView(rows);
        col.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dlg[0] = new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setView(col).create();
        dlg[0].show();
        // The window background is replaced with the same rounded card as the column, and only
        // after show(). getWindow() may return null, hence the check.
        if (dlg[0].getWindow() != null) {
            dlg[0].getWindow().setBackgroundDrawable(Ui.round(Ui.CARD, 12, a));
        }
    }

    /** Prompt for et navn med samme mørke dialogutseende (tekstfelt inni, OK/Avbryt).
     *  {@code title} styrer overskriften; {@code initial} er forhåndsutfylt. */
    static void prompt(Activity a, CharSequence title, String initial, CharSequence okLabel,
                        Consumer<String> onOk) {
        FixedCursorEditText input = new FixedCursorEditText(a);
        input.setSingleLine(true);
        input.setHint(R.string.pl_name_hint);
        input.setHintTextColor(Ui.DIM);
        input.setTextColor(Ui.TEXT);
        input.setTextSize(16);
        input.setText(initial);
        input.setSelection(input.getText().length()); // markøren bakerst
        input.setPadding(Ui.dpFixed(a, 12), Ui.dpFixed(a, 10), Ui.dpFixed(a, 12), Ui.dpFixed(a, 10));
        input.setBackground(Ui.round(Ui.CARD, 10, a));
        LinearLayout wrap = new LinearLayout(a);
        wrap.setPadding(Ui.dpFixed(a, 20), Ui.dpFixed(a, 8), Ui.dpFixed(a, 20), 0);
        wrap.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // OK passes the field's current text as it stands, which may be empty. Cancel has no
        // listener and only closes the dialog.
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
            .setTitle(title).setView(wrap)
            .setPositiveButton(okLabel, (d, w) -> onOk.accept(input.getText().toString()))
            .setNegativeButton(R.string.cancel, null).show();
    }

    static void words(Activity a, Track t) {
        // An empty lyrics string falls back to the no_words resource, so the dialog never opens
        // blank.
        text(a, t.title, t.lyrics.isEmpty() ? a.getString(R.string.no_words) : t.lyrics);
    }

    /** Laget av, om-tekst, utgivelser og kreditter for et spor. */
    static void info(Activity a, Track t, SiteData site) {
        StringBuilder sb = new StringBuilder();
        if (!t.made.isEmpty()) sb.append(a.getString(R.string.info_made)).append(": ").append(t.made).append("\n\n");
        if (!t.about.isEmpty()) sb.append(t.about).append("\n\n");

        // The release section appears if either the text releases or the numbered releases are
        // present, and both lists are printed under one heading.
        boolean rel = !t.released.isEmpty() || !t.rel.isEmpty();
        if (rel) {
            sb.append(a.getString(R.string.info_released)).append(":\n");
            for (String[] r : t.released) sb.append("  ").append(Track.releaseText(r)).append('\n');
            for (int n : t.rel) {
                // Numbered releases are looked up in site.rels. A number with no name prints only
                // its number, for example "  #3".
                String name = site.rels.get(n);
                sb.append("  #").append(n).append(name == null ? "" : "  " + name).append('\n');
            }
            sb.append('\n');
        }

        List<String[]> cl = t.creditLines();
        if (!cl.isEmpty()) {
            sb.append(a.getString(R.string.info_credits)).append(":\n");
            // A credit with an empty first field prints just the second field. Otherwise it prints
            // as "first: second", for example "Mix: Name".
            for (String[] c : cl) sb.append("  ").append(c[0].isEmpty() ? c[1] : c[0] + ": " + c[1]).append('\n');
        }

        // Trimming drops the blank lines left after the last section. If no section added
        // anything, the info_none text is shown instead.
        String body = sb.toString().trim();
        if (body.isEmpty()) body = a.getString(R.string.info_none);
        text(a, t.title, body);
    }

}
