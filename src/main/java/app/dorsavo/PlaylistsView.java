/*
 * A scrolling page that empties and refills one vertical column on each show call, drawing either
 * the overview of the favourites entry plus every user playlist, or the song rows of one list. The
 * open list's id is held in openId and copied to the activity's plId, and an id that no longer
 * resolves falls back to the overview. Edits go through a.lib.lists followed by a.listsChanged(),
 * while playing hands the resolved track list to a.playQueue and closes the page. Click handlers
 * capture the playlist, song list and row index as they were when the page was built.
 */
package app.dorsavo;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * The playlists page: create, rename, remove songs, reorder, delete, and play.
 */
final class PlaylistsView extends ScrollView {
    /** Marker id for the always-present built-in list (the favourites). */
    static final String FAV = "*fav";

    /**
     * The activity supplies the library, accent colour, playback and page closing used throughout.
     */
    private final MainActivity a;
    /**
     * Holds all page content; show clears it before every rebuild.
     */
    private final LinearLayout col;
    /**
     * "" means the overview is open, FAV the favourites, anything else a playlist id.
     */
    private String openId = "";

    PlaylistsView(MainActivity a) {
        super(a);
        this.a = a;
        setBackgroundColor(Ui.BG);
        setClickable(true);
        setFillViewport(true);
        col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(a, 16);
        col.setPadding(pad, Ui.dp(a, 8), pad, pad);
        addView(col);
    }

    void show(String id) {
        // An id for a playlist that is gone, such as one just deleted, turns into the overview,
        // because one() reads pl.slugs and pl.name and would fail on a null playlist.
        if (!id.isEmpty() && !FAV.equals(id) && a.lib.lists.byId(id) == null) id = "";
        openId = id;
        a.plId = id;
        // Without clearing, each rebuild would add its views below the old ones.
        col.removeAllViews();
        if (id.isEmpty()) overview(); else one(id);
        // The content has been replaced, so the old scroll offset no longer matches anything.
        scrollTo(0, 0);
    }

    /** Back out of a single list to the overview. True when it did something. */
    boolean goBack() {
        // False in the overview, so the back arrow knows to close the whole page instead.
        if (openId.isEmpty()) return false;
        show("");
        return true;
    }

    // ----- helpers

    private void header(String title, boolean withNew) {
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView back = Ui.icon(a, R.drawable.ic_back_arrow, Ui.TEXT);
        back.setPadding(Ui.dp(a, 10), Ui.dp(a, 10), Ui.dp(a, 10), Ui.dp(a, 10));
        Ui.pressable(back, 0, 24, a);
        back.setContentDescription(a.getString(R.string.close));
        // The first press leaves an open list for the overview, and a press in the overview closes
        // the page.
        back.setOnClickListener(v -> {
            if (!goBack()) a.closePlaylists();
        });
        head.addView(back, new LinearLayout.LayoutParams(Ui.dp(a, 48), Ui.dp(a, 48)));
        TextView t = Ui.text(a, title, 22, Ui.TEXT, true);
        t.setSingleLine(true);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        t.setPadding(Ui.dp(a, 8), 0, 0, 0);
        // Zero width with weight 1 lets the title take the leftover space and ellipsize instead of
        // pushing the arrow off the row.
        head.addView(t, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        col.addView(head);
    }

    private LinearLayout.LayoutParams gap(int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = Ui.dp(a, top);
        return p;
    }

    private String songsText(int n) {
        // n picks the plural form and is also passed as the format argument for the count.
        return a.getResources().getQuantityString(R.plurals.pl_songs, n, n);
    }

    // ----- overview

    private void overview() {
        header(a.getString(R.string.pl_title), true);
        col.addView(Ui.button(a, a.getString(R.string.pl_new), a.accent, Ui.BG, v -> askNewPlaylist()),
                gap(10));

        // Favourites are resolved against the site's current tracks, like the playlists below.
        List<Track> favs = a.lib.lists.favTracks(a.lib.site.tracks);
        col.addView(entry("\u2665 " + a.getString(R.string.fav_chip),
                songsText(favs.size()), FAV), gap(12));

        List<MyLists.Playlist> all = a.lib.lists.playlists();
        for (MyLists.Playlist p : all) {
            // Only the songs that still exist count here, matching what
            // opening the list shows, so the number never contradicts it.
            int shown = MyLists.resolve(p.slugs, a.lib.site.tracks).size();
            col.addView(entry(p.name, songsText(shown), p.id), gap(8));
        }
        // Only user playlists are checked, since the favourites entry is always drawn.
        if (all.isEmpty()) {
            TextView none = Ui.text(a, a.getString(R.string.pl_none), 13, Ui.DIM, false);
            col.addView(none, gap(16));
        }
    }

    private View entry(String name, String sub, String id) {
        LinearLayout r = new LinearLayout(a);
        r.setOrientation(LinearLayout.VERTICAL);
        r.setPadding(Ui.dp(a, 16), Ui.dp(a, 12), Ui.dp(a, 16), Ui.dp(a, 12));
        Ui.pressable(r, Ui.CARD, 12, a);
        TextView n = Ui.text(a, name, 17, Ui.TEXT, true);
        n.setSingleLine(true);
        n.setEllipsize(android.text.TextUtils.TruncateAt.END);
        r.addView(n);
        r.addView(Ui.text(a, sub, 12, Ui.DIM, false));
        r.setOnClickListener(v -> show(id));
        return r;
    }

    // ----- one list

    private void one(String id) {
        // Favourites have no Playlist object, so pl and slugs stay null for them and every later
        // use of pl sits behind !fav.
        boolean fav = FAV.equals(id);
        MyLists.Playlist pl = fav ? null : a.lib.lists.byId(id);
        List<String> slugs = fav ? null : pl.slugs;
        List<Track> songs = fav
                ? a.lib.lists.favTracks(a.lib.site.tracks)
                : MyLists.resolve(slugs, a.lib.site.tracks);

        header(fav ? "\u2665 " + a.getString(R.string.fav_chip) : pl.name, false);
        col.addView(Ui.text(a, songsText(songs.size()), 13, Ui.DIM, false), gap(2));

        LinearLayout play = new LinearLayout(a);
        TextView p1 = Ui.button(a, a.getString(R.string.play), a.accent, Ui.BG, v -> {
            // On an empty list the button does nothing and the page stays open.
            if (songs.isEmpty()) return;
            a.playQueue(songs, 0, false);
            a.closePlaylists();
        });
        TextView p2 = Ui.button(a, a.getString(R.string.pl_shuffle), Ui.BTN, Ui.TEXT, v -> {
            if (songs.isEmpty()) return;
            // Both buttons start at index 0; the third argument is true only for the shuffle
            // button.
            a.playQueue(songs, 0, true);
            a.closePlaylists();
        });
        play.addView(p1, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams sp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        sp.leftMargin = Ui.dp(a, 8);
        play.addView(p2, sp);
        col.addView(play, gap(10));

        if (!fav) {
            LinearLayout edit = new LinearLayout(a);
            TextView r1 = Ui.button(a, a.getString(R.string.pl_rename), Ui.BTN, Ui.TEXT,
                    v -> askRename(pl));
            TextView r2 = Ui.button(a, a.getString(R.string.pl_delete), Ui.BTN, Ui.WARN,
                    v -> askDelete(pl));
            edit.addView(r1, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams dp2 = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            dp2.leftMargin = Ui.dp(a, 8);
            edit.addView(r2, dp2);
            col.addView(edit, gap(8));

            // Saved in the list but no longer among the site's tracks.
            int hidden = pl.slugs.size() - songs.size();
            if (hidden > 0) {
                col.addView(Ui.text(a, a.getResources().getQuantityString(
                        R.plurals.pl_hidden, hidden, hidden), 12, Ui.DIM, false), gap(8));
            }
        }

        if (songs.isEmpty()) {
            col.addView(Ui.text(a, a.getString(fav ? R.string.fav_none : R.string.pl_empty),
                    13, Ui.DIM, false), gap(16));
            // Returns before the row loop, so the empty-list text is the last view.
            return;
        }
        for (int i = 0; i < songs.size(); i++) {
            // i indexes the resolved songs, not the saved slugs, so it can differ from a song's
            // saved position.
            col.addView(songRow(fav, pl, songs, i), gap(4));
        }
    }

    private View songRow(boolean fav, MyLists.Playlist pl, List<Track> songs, int i) {
        final Track t = songs.get(i);
        LinearLayout r = new LinearLayout(a);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(Ui.dp(a, 12), Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4));
        r.setBackground(Ui.round(Ui.CARD, 10, a));

        LinearLayout txt = new LinearLayout(a);
        txt.setOrientation(LinearLayout.VERTICAL);
        // The song currently playing is drawn in the accent colour.
        boolean cur = t.slug.equals(a.currentSlug());
        TextView n = Ui.text(a, t.title, 15, cur ? a.accent : Ui.TEXT, true);
        n.setSingleLine(true);
        n.setEllipsize(android.text.TextUtils.TruncateAt.END);
        txt.addView(n);
        String sub = t.subtitle();
        if (!sub.isEmpty()) {
            TextView s = Ui.text(a, sub, 11, Ui.DIM, false);
            s.setSingleLine(true);
            s.setEllipsize(android.text.TextUtils.TruncateAt.END);
            txt.addView(s);
        }
        txt.setClickable(true);
        txt.setOnClickListener(v -> {
            // Starts the queue at the tapped song, in list order.
            a.playQueue(songs, i, false);
            a.closePlaylists();
        });
        r.addView(txt, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        if (!fav) {
            // Position in the saved slugs, which may include entries that no longer resolve. With
            // slugs [x, gone, y] and songs [x, y], song y has i = 1 but at = 2; moving it up finds
            // prev = 0 and calls move with offset -2, stepping over the hidden entry.
            final int at = pl.slugs.indexOf(t.slug);

            // The up button reuses the down arrow rotated 180 degrees, and is enabled only when i
            // > 0, so songs.get(i - 1) is always a valid neighbour.
            ImageView up = rowButton(R.drawable.ic_down, R.string.pl_up, 180, i > 0, v -> {
                int prev = pl.slugs.indexOf(songs.get(i - 1).slug);
                a.lib.lists.move(pl.id, at, prev - at);
                a.listsChanged();
            });
            // Enabled only below the last row, so songs.get(i + 1) always exists.
            ImageView down = rowButton(R.drawable.ic_down, R.string.pl_down, 0, i < songs.size() - 1, v -> {
                int next = pl.slugs.indexOf(songs.get(i + 1).slug);
                a.lib.lists.move(pl.id, at, next - at);
                a.listsChanged();
            });
            r.addView(up, new LinearLayout.LayoutParams(Ui.dp(a, 40), Ui.dp(a, 44)));
            r.addView(down, new LinearLayout.LayoutParams(Ui.dp(a, 40), Ui.dp(a, 44)));
        }

        ImageView rm = rowButton(R.drawable.ic_close,
                fav ? R.string.fav_remove : R.string.pl_remove_song, 0, true, v -> {
            // Removing from favourites clears the favourite flag; removing from a playlist drops
            // that slug from the saved list.
            if (fav) a.lib.lists.setFav(t.slug, false);
            else a.lib.lists.remove(pl.id, t.slug);
            a.listsChanged();
        });
        r.addView(rm, new LinearLayout.LayoutParams(Ui.dp(a, 40), Ui.dp(a, 44)));
        return r;
    }

    private ImageView rowButton(int res, int description, float rotation, boolean enabled,
                                View.OnClickListener click) {
        // A disabled button is drawn dim and gets neither press feedback nor a click listener.
        ImageView v = Ui.icon(a, res, enabled ? Ui.TEXT : Color.parseColor("#3A4550"));
        v.setPadding(Ui.dp(a, 9), Ui.dp(a, 10), Ui.dp(a, 9), Ui.dp(a, 10));
        v.setRotation(rotation);
        v.setContentDescription(a.getString(description));
        if (enabled) {
            Ui.pressable(v, 0, 20, a);
            v.setOnClickListener(click);
        }
        return v;
    }

    // ----- dialogs

    private void askNewPlaylist() {
        // create returns null on failure. An empty cleaned name is reported as a missing name, and
        // any other failure as a name that already exists.
        Dialogs.prompt(a, a.getString(R.string.pl_new), "", a.getString(R.string.pl_create), name -> {
            MyLists.Playlist p = a.lib.lists.create(name);
            if (p == null) {
                Toast.makeText(a, MyLists.cleanName(name).isEmpty()
                        ? R.string.pl_name_needed : R.string.pl_exists, Toast.LENGTH_SHORT).show();
                return;
            }
            a.listsChanged();
            // Opens the list that was just created.
            show(p.id);
        });
    }

    private void askRename(MyLists.Playlist pl) {
        Dialogs.prompt(a, a.getString(R.string.pl_rename), pl.name, a.getString(R.string.pl_rename),
                name -> {
            // rename reports failure the same way as creating, and nothing is changed on false.
            if (!a.lib.lists.rename(pl.id, name)) {
                Toast.makeText(a, MyLists.cleanName(name).isEmpty()
                        ? R.string.pl_name_needed : R.string.pl_exists, Toast.LENGTH_SHORT).show();
                return;
            }
            a.listsChanged();
        });
    }

    private void askDelete(MyLists.Playlist pl) {
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setMessage(a.getString(R.string.pl_delete_confirm, pl.name))
                .setPositiveButton(R.string.pl_delete, (d, w) -> {
                    a.lib.lists.delete(pl.id);
                    a.listsChanged();
                    // The deleted list cannot be shown any more, so the page returns to the
                    // overview.
                    show("");
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
