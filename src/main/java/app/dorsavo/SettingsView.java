/*
 * Builds the scrolling settings screen for the main activity and keeps its status lines in step
 * with stored settings, the library held in a.lib, and offline saving. The constructor lays out
 * every control once into one vertical column and wires each button to Store, a.lib, Offline or a
 * system document picker. refresh then rewrites only the parts that change: the source
 * description, the song-list buttons, offline progress, list counts and the highlighted layout
 * chip. Handlers that change that state call refresh afterwards. The layout chips instead rebuild
 * the activity and reopen settings.
 */
package app.dorsavo;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Settings: source site address, offline saving, and layout choice. */
final class SettingsView extends ScrollView {
    private final MainActivity a;
    private final TextView source;
    private final FixedCursorEditText address;
    private final Switch defaultSwitch;
    private final TextView updateBtn;
    private final TextView pickHead;
    private final TextView pickNote;
    private final LinearLayout pickBox;
    private final TextView offline;
    private final TextView saveAllBtn;
    private final TextView removeAllBtn;
    /**
     * The three layout chips, in the same order as the "auto", "phone", "tablet" keys used in both
     * the constructor and refresh; the three arrays must stay aligned.
     */
    private final TextView[] screenChips = new TextView[3];

    SettingsView(final MainActivity a) {
        super(a);
        this.a = a;
        setBackgroundColor(Ui.BG);
        // A clickable root consumes touches, so taps on empty parts of this screen do not fall
        // through to views beneath it.
        setClickable(true);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(a, 16);
        col.setPadding(pad, Ui.dp(a, 8), pad, pad);
        addView(col);

        // Header with back.
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView b = Ui.icon(a, R.drawable.ic_back_arrow, Ui.TEXT);
        b.setPadding(Ui.dp(a, 10), Ui.dp(a, 10), Ui.dp(a, 10), Ui.dp(a, 10));
        Ui.pressable(b, 0, 24, a);
        b.setOnClickListener(v -> a.closeSettings());
        head.addView(b, new LinearLayout.LayoutParams(Ui.dp(a, 48), Ui.dp(a, 48)));
        TextView t = Ui.text(a, a.getString(R.string.settings), 22, Ui.TEXT, true);
        t.setPadding(Ui.dp(a, 8), 0, 0, 0);
        head.addView(t);
        col.addView(head);

        // Online source.
        col.addView(heading(R.string.src_title));
        source = Ui.text(a, "", 13, Ui.DIM, false);
        col.addView(source, gap(4));

        address = new FixedCursorEditText(a);
        address.setHint(R.string.site_hint);
        address.setHintTextColor(Ui.DIM);
        address.setTextColor(Ui.TEXT);
        address.setTextSize(15 * Ui.scale);
        address.setSingleLine(true);
        address.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI);
        address.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 10));
        address.setBackground(Ui.round(Ui.CARD, 10, a));
        // Prefilled from Store.typedSiteUrl, which is the same value the switch listener tests for
        // emptiness.
        address.setText(Store.typedSiteUrl(a));
        col.addView(address, gap(8));

        // Use the bundled address.
        defaultSwitch = new Switch(a);
        defaultSwitch.setText(a.getString(R.string.use_default_site));
        defaultSwitch.setTextColor(Ui.TEXT);
        defaultSwitch.setTextSize(15 * Ui.scale);
        // The initial state is set before the listener is attached, so building the view neither
        // stores the value again nor starts an update.
        defaultSwitch.setChecked(Store.useDefaultSite(a));
        defaultSwitch.setOnCheckedChangeListener((btn, on) -> {
            // The choice is stored before branching, so update() and refresh() both see the new
            // setting.
            Store.setUseDefaultSite(a, on);
            // Turning it on with no typed address checks straight away.
            if (on && Store.typedSiteUrl(a).isEmpty()) update();
            else refresh();
        });
        col.addView(defaultSwitch, gap(12));
        col.addView(Ui.text(a, a.getString(R.string.use_default_note),
                12, Ui.DIM, false), gap(2));

        updateBtn = Ui.button(a, a.getString(R.string.update_now), a.accent, Ui.BG,
                v -> update());
        col.addView(updateBtn, gap(8));
        // Pick a file from this device instead.
        col.addView(Ui.button(a, a.getString(R.string.open_file), Ui.BTN, Ui.TEXT,
                v -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            // Request code 11 is passed to startActivityForResult, so the chosen document comes
            // back to the activity with that code; with no app able to open documents, a toast is
            // shown instead.
            try { a.startActivityForResult(i, 11); }
            catch (ActivityNotFoundException e) {
                Toast.makeText(a, R.string.no_app, Toast.LENGTH_SHORT).show();
            }
        }), gap(8));
        col.addView(Ui.button(a, a.getString(R.string.use_builtin), Ui.BTN, Ui.TEXT,
                v -> {
                    // Clears both the box and the stored address. setChecked(false) fires the
                    // switch listener only if the switch was on, which stores the choice and
                    // refreshes. The toast count is read after useBuiltIn has run.
                    address.setText("");
                    Store.setSiteUrl(a, "");
                    defaultSwitch.setChecked(false);
                    a.lib.useBuiltIn();
                    Toast.makeText(a, a.getString(R.string.updated_ok, a.lib.site.tracks.size()),
                            Toast.LENGTH_SHORT).show();
                }), gap(8));

        // Which list of songs to use, when the saved page has more than one.
        pickHead = heading(R.string.pick_title);
        col.addView(pickHead);
        pickNote = Ui.text(a, a.getString(R.string.pick_note), 12, Ui.DIM, false);
        col.addView(pickNote, gap(4));
        pickBox = new LinearLayout(a);
        pickBox.setOrientation(LinearLayout.VERTICAL);
        col.addView(pickBox, gap(0));

        // Offline saving.
        col.addView(heading(R.string.offline_title));
        offline = Ui.text(a, "", 13, Ui.DIM, false);
        col.addView(offline, gap(4));
        saveAllBtn = Ui.button(a, a.getString(R.string.save_all), Ui.BTN, Ui.TEXT,
                v -> {
                    // One button toggles: while saving it cancels everything, otherwise it queues
                    // every track of the current site. refresh swaps its label between stop_saving
                    // and save_all_n.
                    if (Offline.active()) Offline.cancelAll();
                    else Offline.request(a, a.lib.site.tracks);
                    refresh();
                });
        col.addView(saveAllBtn, gap(8));
        removeAllBtn = Ui.button(a, a.getString(R.string.remove_all), Ui.BTN, Ui.TEXT,
                v -> {
                    int n = Offline.savedCount(a);
                    // Nothing saved means there is nothing to confirm, so no dialog opens.
                    if (n == 0) return;
                    // Ask first — this deletes downloaded files.
                    new AlertDialog.Builder(a,
                            AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                            .setMessage(a.getString(R.string.confirm_remove_all, n))
                            .setPositiveButton(R.string.remove, (d, w) -> {
                                Offline.removeAll(a);
                                refresh();
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                });
        col.addView(removeAllBtn, gap(8));

        // Layout choice.
        col.addView(heading(R.string.screen_title));
        LinearLayout chips = new LinearLayout(a);
        String[] keys = {"auto", "phone", "tablet"};
        int[] names = {R.string.screen_auto, R.string.screen_phone,
                R.string.screen_tablet};
        for (int i = 0; i < 3; i++) {
            final String key = keys[i];
            TextView c = Ui.button(a, a.getString(names[i]), Ui.BTN, Ui.TEXT,
                    v -> {
                // Stores the key, rebuilds the activity's views, reopens settings and refreshes
                // the player display, in that order.
                Store.setScreen(a, key);
                a.build();
                a.openSettings();
                a.refreshPlayerUi();
            });
            screenChips[i] = c;
            LinearLayout.LayoutParams lp =
                    Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Each chip has weight 1 and zero width, so the three split the row evenly; every chip
            // but the first gets a 6 dp gap on its left.
            lp.setMargins(i == 0 ? 0 : Ui.dp(a, 6), 0, 0, 0);
            chips.addView(c, lp);
        }
        col.addView(chips, gap(8));

        // Export and import favourites and playlists.
        col.addView(heading(R.string.lists_title));
        listsInfo = Ui.text(a, "", 13, Ui.DIM, false);
        col.addView(listsInfo, gap(4));
        col.addView(Ui.button(a, a.getString(R.string.lists_export), Ui.BTN, Ui.TEXT,
                v -> {
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("application/json");
            // The suggested file name embeds today's date as yyyyMMdd. Locale.ROOT keeps the
            // digits ASCII whatever the device language.
            i.putExtra(Intent.EXTRA_TITLE, "musicsite-favourites-"
                    + new SimpleDateFormat("yyyyMMdd",
                    Locale.ROOT).format(new Date()) + ".json");
            // Request codes 13 (export) and 14 (import) tell the two document results apart when
            // they come back to the activity.
            try { a.startActivityForResult(i, 13); }
            catch (ActivityNotFoundException e) {
                Toast.makeText(a, R.string.no_app, Toast.LENGTH_SHORT).show();
            }
        }), gap(8));
        col.addView(Ui.button(a, a.getString(R.string.lists_import), Ui.BTN, Ui.TEXT,
                v -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            try { a.startActivityForResult(i, 14); }
            catch (ActivityNotFoundException e) {
                Toast.makeText(a, R.string.no_app, Toast.LENGTH_SHORT).show();
            }
        }), gap(8));
        col.addView(Ui.text(a, a.getString(R.string.lists_note), 12, Ui.DIM, false),
                gap(6));

        // Help.
        col.addView(heading(R.string.help));
        col.addView(Ui.button(a, a.getString(R.string.help), Ui.BTN, Ui.TEXT,
                v -> Dialogs.text(a, a.getString(R.string.help),
                        a.getString(R.string.help_text))), gap(8));
        // About: version and tagline.
        col.addView(Ui.button(a, a.getString(R.string.about_btn), Ui.BTN, Ui.TEXT,
                v -> {
                    String ver = "";
                    // If the package lookup throws, ver stays empty and the dialog shows no
                    // version.
                    try { ver = a.getPackageManager()
                            .getPackageInfo(a.getPackageName(), 0).versionName; }
                    catch (Exception e) { /* shown blank */ }
                    About.show(a, "🎵", a.getString(R.string.app_name), ver,
                            a.getString(R.string.about_tagline));
                }), gap(8));
        // QR code and software terms.
        col.addView(Ui.button(a, a.getString(R.string.qr_btn), Ui.BTN, Ui.TEXT,
                v -> QrDialog.show(a)), gap(8));
        col.addView(Ui.button(a, a.getString(R.string.terms), Ui.BTN, Ui.TEXT,
                v -> License.show(a)), gap(8));

        // Check for a newer copy, and show which one is running.
        col.addView(heading(R.string.set_update_title));
        TextView upNote = Ui.text(a, a.getString(R.string.set_update_note),
                13, Ui.DIM, false);
        col.addView(upNote, gap(4));
        // The label is computed once at construction; refresh does not update it.
        col.addView(Ui.button(a, UpdateCheck.label(a) + " · "
                        + UpdateCheck.versionLine(a), Ui.BTN, Ui.TEXT,
                v -> UpdateCheck.status(a)), gap(8));

        refresh();
    }

    /**
     * Section headings use the accent colour, and the 22 dp top padding separates them from the
     * section above.
     */
    private TextView heading(int res) {
        TextView t = Ui.text(a, a.getString(res), 14, a.accent, true);
        t.setPadding(0, Ui.dp(a, 22), 0, 0);
        return t;
    }

    /**
     * Full-width, wrap-content layout params whose top margin is given in dp.
     */
    private LinearLayout.LayoutParams gap(int top) {
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(a, top);
        return lp;
    }

    /**
     * Saves the box text first, then checks the stored value; an empty result shows need_address
     * and stops. Otherwise the button reads "updating" until the library callback arrives. An
     * empty problem string means success, and the toast then shows the track count.
     */
    private void update() {
        Store.setSiteUrl(a, address.getText().toString());
        if (Store.siteUrl(a).isEmpty()) {
            Toast.makeText(a, R.string.need_address, Toast.LENGTH_SHORT).show();
            return;
        }
        updateBtn.setText(R.string.updating);
        a.lib.refresh((problem, count) -> {
            updateBtn.setText(R.string.update_now);
            String msg = problem.isEmpty() ? a.getString(R.string.updated_ok, count)
                    : problem;
            Toast.makeText(a, msg, Toast.LENGTH_LONG).show();
            refresh();
        });
    }

    /** Refresh the shown source details and offline stats. */
    void refresh() {
        String origin = Store.origin(a);
        int n = a.lib.site.tracks.size();
        DateFormat df = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT,
                Locale.getDefault());
        // Formatted every time, although the built-in branch does not use it.
        String when = df.format(new Date(Store.fetchedAt(a)));
        // Four cases: no saved page or empty origin means built-in, origin "file" means a local
        // file, an origin equal to the non-empty Cfg.site() means the bundled address, and any
        // other origin is shown as is.
        if (!Store.hasSavedPage(a) || origin.isEmpty()) {
            source.setText(a.getString(R.string.src_builtin, n));
        } else if ("file".equals(origin)) {
            source.setText(a.getString(R.string.src_file, when, n));
        } else if (!Cfg.site().isEmpty() && origin.equals(Cfg.site())) {
            source.setText(a.getString(R.string.src_url_builtin, when, n));
        } else {
            source.setText(a.getString(R.string.src_url, origin, when, n));
        }

        // Song list to use — only shown when the page has more than one.
        boolean any = !a.lib.site.sources.isEmpty();
        pickHead.setVisibility(any ? View.VISIBLE : View.GONE);
        pickNote.setVisibility(any ? View.VISIBLE : View.GONE);
        pickBox.setVisibility(any ? View.VISIBLE : View.GONE);
        // Cleared on every refresh so that rebuilding the buttons never duplicates them.
        pickBox.removeAllViews();
        if (any) {
            String chosen = Store.source(a);
            // If the saved choice no longer matches anything, fall back to main.
            boolean known = false;
            for (String[] s : a.lib.site.sources)
                if (s[0].equals(chosen)) known = true;
            // A stored id that no longer matches any source falls back to "main", so exactly one
            // button is highlighted.
            if (!known) chosen = "main";
            List<String[]> all = new ArrayList<>();
            // "main" is not among the page's sources; it is prepended here with the pick_original
            // label.
            all.add(new String[]{"main", a.getString(R.string.pick_original)});
            all.addAll(a.lib.site.sources);
            // A button each, so the reader can see every list and pick any.
            for (String[] s : all) {
                boolean on = s[0].equals(chosen);
                TextView b = Ui.button(a, s[1], on ? a.accent : Ui.BTN,
                        on ? Ui.BG : Ui.TEXT, v -> {
                    // Setting the source then calling refresh rebuilds these buttons, moving the
                    // highlight.
                    a.lib.setSource(s[0]);
                    refresh();
                });
                pickBox.addView(b, gap(6));
            }
        }

        int saved = Offline.savedCount(a);
        // Converts bytes to MiB, and %.0f rounds to a whole number: 5,767,168 bytes is 5.5, shown
        // as "6 MB".
        double mb = Offline.savedBytes(a) / (1024.0 * 1024.0);
        String mbStr = String.format(Locale.getDefault(), "%.0f MB", mb);
        if (Offline.active()) {
            Track cur = a.lib.bySlug(Offline.current);
            // Multiplying by 100L does the sum in long, so large byte counts cannot overflow:
            // 30,000,000 of 60,000,000 gives 50. A zero total gives 0 rather than a division by
            // zero.
            int pct = Offline.currentTotal > 0
                    ? (int) (Offline.currentDone * 100L / Offline.currentTotal) : 0;
            // The position shown is doneCount + 1, capped at the total, and the total is at least
            // 1. With doneCount 3 of 10 it shows 4 of 10; with 10 of 10 it stays at 10; with a
            // total of 0 it shows 1 of 1.
            String line = a.getString(R.string.offline_busy,
                    Math.min(Offline.doneCount + 1, Math.max(Offline.totalCount, 1)),
                    Math.max(Offline.totalCount, 1),
                    cur != null ? cur.title : "", pct);
            offline.setText(line + "\n" + a.getString(R.string.offline_state, saved, mbStr));
            saveAllBtn.setText(R.string.stop_saving);
        } else {
            String err = Offline.lastError;
            // When idle, the last error line is appended only if Offline.lastError is non-empty.
            offline.setText(a.getString(R.string.offline_state, saved, mbStr)
                    + (err.isEmpty() ? "" : "\n" + a.getString(R.string.offline_failed, err)));
            saveAllBtn.setText(a.getString(R.string.save_all_n, n));
        }
        if (listsInfo != null) listsInfo.setText(a.getString(R.string.lists_state,
                a.lib.lists.favCount(), a.lib.lists.playlists().size()));
        String mode = Store.screen(a);
        String[] keys = {"auto", "phone", "tablet"};
        for (int i = 0; i < 3; i++) {
            // Highlights the chip whose key equals the stored mode. A stored value matching none
            // of the three highlights none.
            boolean on = keys[i].equals(mode);
            screenChips[i].setBackground(Ui.round(on ? a.accent : Ui.BTN, 10, a));
            screenChips[i].setTextColor(on ? Ui.BG : Ui.TEXT);
        }
    }

    private TextView listsInfo;
}
