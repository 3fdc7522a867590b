/*
 * Hosts the app's one screen: a searchable song list with side-page buttons, a now-playing panel,
 * and settings and playlist overlays stacked on a shared FrameLayout. On wide screens now-playing
 * sits beside the list; on phones it opens over the list from a bottom bar. Library supplies the
 * songs and lists, and its changed callback and the Offline listener redraw the views. Playback
 * goes through a Player that Remote.connect hands over later. A Player.Listener keeps the views in
 * step and retries a failed song from addresses not yet recorded in tried. Documents picked in
 * settings come back through onActivityResult to import a page, or to export or import the lists.
 */
package app.dorsavo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The app's start: the song list, and the screens that open over or beside it. */
public class MainActivity extends Activity {
    /**
     * Replaced in onCreate by the site's colour when it parses; the playing row's title, group
     * headers and covers use it.
     */
    public int accent = Ui.ACCENT;
    public Library lib;
    /** The list the playlists page shows, "" for its overview. */
    public String plId = "";
    /**
     * Null until Remote.connect delivers a player, and again after onDestroy; the methods the user
     * can reach check for this, while resume and playFailed run only from the player's own
     * callbacks.
     */
    public Player player;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every 500 ms so the now-playing position moves. onStart starts the loop and
     * onStop removes the pending run, so it is idle while the screen is hidden.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (now != null) now.tickPosition();
            main.postDelayed(this, 500);
        }
    };
    /**
     * Any batch of player events redraws the player parts of the screen; an error hands over to
     * playFailed to try another address.
     */
    private final Player.Listener events = new Player.Listener() {
        @Override public void onEvents(Player p, Player.Events e) { refreshPlayerUi(); }
        @Override public void onPlayerError(PlaybackException e) { playFailed(); }
    };
    /**
     * Kept as a single instance so onDestroy can tell whether Offline.listener still points at
     * this screen before clearing it.
     */
    private final Runnable offlineListener = this::offlineChanged;
    /** The addresses tried for each song of the queue, so a failing one is not tried again. */
    private final Map<String, Set<String>> tried = new HashMap<>();

    private FrameLayout root;
    private NowPlayingView now;
    private SettingsView settings;
    private PlaylistsView playlists;
    private TextView siteTitle, count, barTitle, barSub;
    private LinearLayout pages, songs, bar;
    private ImageView barPlay;
    private FixedCursorEditText search;
    /**
     * The title views of the song rows now shown, each tagged with its slug, so refreshPlayerUi
     * can recolour the playing row without rebuilding the list.
     */
    private final List<TextView> rowTitles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Library loads the saved or built-in page in its constructor, before changed is set, so
        // that first load triggers no redraw; build draws it below.
        lib = new Library(this);
        lib.changed = this::songsChanged;
        Offline.listener = offlineListener;
        // A malformed accent string makes parseColor throw, and the default accent is kept.
        try {
            accent = Color.parseColor(lib.site.accent);
        } catch (IllegalArgumentException e) {
            accent = Ui.ACCENT;
        }
        // Covers reads its accent from a static field, so it is set before build draws any cover.
        Covers.accent = accent;
        build();
        // The player arrives later, through this callback. Only then are the saved shuffle and
        // repeat modes applied, the listener attached and the last song restored.
        Remote.connect(this, p -> {
            player = p;
            p.setShuffleModeEnabled(Store.shuffle(this));
            p.setRepeatMode(Store.repeat(this));
            p.addListener(events);
            // Runs before the first refresh, so the restored song already shows in the bar and the
            // list.
            resume();
            refreshPlayerUi();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        main.post(tick);
    }

    @Override
    protected void onStop() {
        main.removeCallbacks(tick);
        // Saves the loaded song and its position for resume on the next start; nothing is saved
        // when no item is loaded.
        if (player != null && !currentSlug().isEmpty())
            Store.setLast(this, currentSlug(), player.getCurrentPosition());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (player != null) player.removeListener(events);
        // Another screen may have connected since, so Remote no longer holds this screen's player.
        if (player instanceof MediaController) ((MediaController) player).release();
        player = null;
        Remote.release();
        // Clears the listener only if no newer screen has put its own listener there.
        if (Offline.listener == offlineListener) Offline.listener = null;
        super.onDestroy();
    }

    // ----- the screen

    /** Makes the screen for the chosen layout, with no overlay open. */
    public void build() {
        // The old overlays belong to the old root. Leaving them referenced would make back presses
        // and refreshes act on views that are no longer shown.
        settings = null;
        playlists = null;
        now = null;
        bar = null;
        root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        LinearLayout list = listColumn();
        String mode = Store.screen(this);
        // "tablet" forces the side-by-side layout, "auto" picks it when the smallest width is at
        // least 600 dp, and any other value gives the phone layout. For example, "auto" with a
        // smallestScreenWidthDp of 411 gives the phone layout with the bar.
        boolean tablet = "tablet".equals(mode) || ("auto".equals(mode)
                && getResources().getConfiguration().smallestScreenWidthDp >= 600);
        if (tablet) {
            LinearLayout row = new LinearLayout(this);
            row.addView(list, Ui.lp(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            // Here now-playing is half of the row rather than an overlay, and bar stays null, so
            // refreshPlayerUi skips the bar.
            now = new NowPlayingView(this, false);
            row.addView(now, Ui.lp(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            root.addView(row);
        } else {
            list.addView(bar(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(list);
        }
        setContentView(root);
        // showList uses siteTitle, pages, search and songs, so it can only run after listColumn
        // has created them.
        showList();
        refreshPlayerUi();
    }

    private LinearLayout listColumn() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 12);
        col.setPadding(pad, Ui.dp(this, 8), pad, 0);

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        siteTitle = Ui.text(this, "", 22, Ui.TEXT, true);
        siteTitle.setSingleLine(true);
        siteTitle.setEllipsize(TextUtils.TruncateAt.END);
        head.addView(siteTitle, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(headButton(R.drawable.ic_heart, R.string.pl_title, v -> openPlaylists()));
        head.addView(headButton(R.drawable.ic_settings, R.string.settings, v -> openSettings()));
        col.addView(head);
        pages = new LinearLayout(this);
        col.addView(pages);

        search = new FixedCursorEditText(this);
        search.setSingleLine(true);
        search.setHint(R.string.search_hint);
        search.setHintTextColor(Ui.DIM);
        search.setTextColor(Ui.TEXT);
        search.setTextSize(15 * Ui.scale);
        search.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        search.setBackground(Ui.round(Ui.CARD, 10, this));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Every edit rebuilds the whole list through showList, so the count and the group
            // headers follow the filter.
            @Override public void afterTextChanged(Editable s) { showList(); }
        });
        col.addView(search, Ui.lpMargin(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 8, 0, 0));
        count = Ui.text(this, "", 12, Ui.DIM, false);
        col.addView(count, Ui.lpMargin(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 6, 0, 4));

        ScrollView scroll = new ScrollView(this);
        songs = new LinearLayout(this);
        songs.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(songs);
        // Height 0 with weight 1 gives the scroll the height left over by the header, search and
        // count, and in the phone layout by the bar added after it.
        col.addView(scroll, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return col;
    }

    private ImageView headButton(int icon, int label, View.OnClickListener on) {
        ImageView b = Ui.icon(this, icon, Ui.TEXT);
        b.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
        Ui.pressable(b, 0, 24, this);
        b.setContentDescription(getString(label));
        b.setOnClickListener(on);
        b.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        return b;
    }

    /** The bar under the list in the phone layout: the playing song and play/pause. */
    private View bar() {
        bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 6));
        Ui.pressable(bar, Ui.CARD, 12, this);
        // Tapping the bar anywhere but the play button opens now-playing as a full-screen overlay.
        bar.setOnClickListener(v -> openNow());
        bar.setContentDescription(getString(R.string.now_playing));
        LinearLayout txt = new LinearLayout(this);
        txt.setOrientation(LinearLayout.VERTICAL);
        barTitle = Ui.text(this, "", 15, Ui.TEXT, true);
        barTitle.setSingleLine(true);
        barSub = Ui.text(this, "", 12, Ui.DIM, false);
        barSub.setSingleLine(true);
        txt.addView(barTitle);
        txt.addView(barSub);
        bar.addView(txt, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        barPlay = Ui.icon(this, R.drawable.ic_play, Ui.TEXT);
        barPlay.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
        Ui.pressable(barPlay, 0, 24, this);
        barPlay.setOnClickListener(v -> togglePlay());
        barPlay.setContentDescription(getString(R.string.play));
        bar.addView(barPlay, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        return bar;
    }

    /** Fills the title, the side page buttons, the count and the songs the search lets through. */
    private void showList() {
        // An empty site title falls back to the app's name.
        siteTitle.setText(lib.site.title.isEmpty() ? getString(R.string.app_name) : lib.site.title);
        pages.removeAllViews();
        for (String[] p : lib.site.pages) {
            // Each side page is a pair of file name and label; its button opens that file's stored
            // copy under the label.
            pages.addView(Ui.button(this, p[1], Ui.BTN, Ui.TEXT, v -> openPage(p[0], p[1])),
                    Ui.lpMargin(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 6, 6, 0));
        }
        List<Track> all = lib.site.tracks;
        List<Track> shown = Query.filter(all, search.getText().toString());
        // For example, 12 of 40 songs matching gives the count_some text with 12 and 40; when the
        // filter removes nothing, only the total is shown.
        count.setText(shown.size() == all.size() ? getString(R.string.count_all, all.size())
                : getString(R.string.count_some, shown.size(), all.size()));
        songs.removeAllViews();
        rowTitles.clear();
        // A header is added whenever a song's group differs from the previous song's, so a group
        // split up by other songs gets a header for each run.
        boolean groups = Query.hasGroups(shown);
        String group = null;
        for (int i = 0; i < shown.size(); i++) {
            Track t = shown.get(i);
            if (groups && !t.group.equals(group)) {
                group = t.group;
                // A song with an empty group name comes under the group_other label.
                TextView h = Ui.text(this, group.isEmpty() ? getString(R.string.group_other) : group,
                        14, accent, true);
                songs.addView(h, Ui.lpMargin(this, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 14, 0, 4));
            }
            songs.addView(songRow(shown, i), Ui.lpMargin(this, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 4, 0, 0));
        }
    }

    private View songRow(List<Track> shown, int i) {
        Track t = shown.get(i);
        LinearLayout r = new LinearLayout(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));
        Ui.pressable(r, Ui.CARD, 10, this);
        // Tapping plays the filtered list shown when the row was built, starting from this row,
        // with the saved shuffle setting.
        r.setOnClickListener(v -> playQueue(shown, i, Store.shuffle(this)));
        ImageView cover = new ImageView(this);
        int px = Ui.dp(this, 48);
        Covers.show(this, cover, Track.coverAt(t.cover, px), t.title, px);
        r.addView(cover, new LinearLayout.LayoutParams(px, px));
        LinearLayout txt = new LinearLayout(this);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.setPadding(Ui.dp(this, 12), 0, 0, 0);
        // The playing song's title is drawn in the accent; the slug tag lets refreshPlayerUi move
        // that highlight later.
        TextView n = Ui.text(this, t.title, 15, t.slug.equals(currentSlug()) ? accent : Ui.TEXT, true);
        n.setSingleLine(true);
        n.setEllipsize(TextUtils.TruncateAt.END);
        n.setTag(t.slug);
        rowTitles.add(n);
        txt.addView(n);
        if (!t.subtitle().isEmpty()) {
            TextView s = Ui.text(this, t.subtitle(), 12, Ui.DIM, false);
            s.setSingleLine(true);
            s.setEllipsize(TextUtils.TruncateAt.END);
            txt.addView(s);
        }
        r.addView(txt, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return r;
    }

    private void openPage(String file, String name) {
        // Side pages come from what refresh stored. Null means the page was never stored, so the
        // user is told it is missing.
        String html = Store.loadSitePage(this, file);
        if (html == null) {
            Toast.makeText(this, R.string.page_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        // Removes script, style, head and nav elements together with their content, ignoring case
        // and across lines, so code and menus do not end up in the text. The backreference ends
        // each match at the closing tag of the same name.
        html = html.replaceAll("(?is)<(script|style|head|nav)[^>]*>.*?</\\1>", "");
        Dialogs.text(this, name, Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).toString().trim());
    }

    /**
     * Target of Library.changed: the songs may have been replaced, so the list, the player views
     * and any open settings are redrawn.
     */
    private void songsChanged() {
        showList();
        refreshPlayerUi();
        if (settings != null) settings.refresh();
    }

    /** Keeps the bar, the highlighted row and now playing in step with the player. */
    public void refreshPlayerUi() {
        Track t = currentTrack();
        String slug = currentSlug();
        // Every row's colour is set from its tag, so the previous playing row loses the accent as
        // the new one gains it.
        for (TextView n : rowTitles) n.setTextColor(slug.equals(n.getTag()) ? accent : Ui.TEXT);
        if (bar != null) {
            // The bar is hidden while the player has no current song that the library knows.
            bar.setVisibility(t == null ? View.GONE : View.VISIBLE);
            barTitle.setText(t == null ? "" : t.title);
            barSub.setText(t == null ? "" : t.subtitle());
            barPlay.setImageResource(player != null && player.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
        }
        if (now != null) now.update(t, false);
    }

    public void openSettings() {
        // Overlays are added on top of root's existing content, which stays in place beneath them.
        settings = new SettingsView(this);
        root.addView(settings, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void closeSettings() {
        root.removeView(settings);
        settings = null;
    }

    public void openPlaylists() {
        playlists = new PlaylistsView(this);
        root.addView(playlists, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // An empty id opens the playlists overview.
        playlists.show("");
    }

    public void closePlaylists() {
        root.removeView(playlists);
        playlists = null;
        plId = "";
    }

    private void openNow() {
        // Only the phone bar leads here; it puts a full-screen now-playing overlay into the now
        // field, which is null in that layout.
        now = new NowPlayingView(this, true);
        root.addView(now, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        now.update(currentTrack(), true);
        // Shows the position at once rather than waiting up to 500 ms for the next tick.
        now.tickPosition();
    }

    public void closeNow() {
        root.removeView(now);
        now = null;
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost overlay first: settings, then playlists (which may first step
        // back inside itself), then the now-playing overlay. The parent check leaves the tablet
        // now-playing alone, because it sits in the row rather than directly in root.
        if (settings != null) closeSettings();
        else if (playlists != null) { if (!playlists.goBack()) closePlaylists(); }
        else if (now != null && now.getParent() == root) closeNow();
        else super.onBackPressed();
    }

    // ----- playing

    public String currentSlug() {
        MediaItem m = player == null ? null : player.getCurrentMediaItem();
        // Each media item's ID is the song slug, as set in item(); empty when there is no player
        // or no current item.
        return m == null ? "" : m.mediaId;
    }

    public Track currentTrack() {
        String slug = currentSlug();
        // Null when nothing is loaded, or when the slug is no longer in the library after the
        // songs changed.
        return slug.isEmpty() ? null : lib.bySlug(slug);
    }

    private MediaItem item(Track t) {
        // A saved offline copy is played from its file; otherwise the song's main address is used.
        String uri = Offline.has(this, t) ? Uri.fromFile(Offline.file(this, t)).toString() : t.audio;
        return item(t, uri);
    }

    private MediaItem item(Track t, String uri) {
        Set<String> s = tried.get(t.slug);
        // Records every address handed to the player for each slug, so playFailed can skip those
        // already used.
        if (s == null) tried.put(t.slug, s = new HashSet<>());
        s.add(uri);
        return new MediaItem.Builder().setMediaId(t.slug).setUri(uri)
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(t.title)
                        .setSubtitle(t.subtitle()).setArtist(t.artist)
                        .setArtworkUri(t.cover.isEmpty() ? null : Uri.parse(t.cover)).build())
                .build();
    }

    /** Plays the songs from {@code index}, reusing the loaded queue when it is the same. */
    public void playQueue(List<Track> list, int index, boolean shuffle) {
        if (player == null) {
            Toast.makeText(this, R.string.err_not_ready, Toast.LENGTH_SHORT).show();
            return;
        }
        List<String> loaded = new ArrayList<>();
        // The loaded queue is read as slugs so that Query.sameQueue can compare it with the new
        // list.
        for (int i = 0; i < player.getMediaItemCount(); i++) loaded.add(player.getMediaItemAt(i).mediaId);
        if (Query.sameQueue(loaded, list)) {
            // Same queue: jump to the row and keep the items, including any address playFailed
            // already switched to.
            player.seekTo(index, 0);
        } else {
            // A different queue starts with an empty address history, since its items are all
            // built again by item(t).
            tried.clear();
            List<MediaItem> items = new ArrayList<>();
            for (Track t : list) items.add(item(t));
            player.setMediaItems(items, index, 0);
        }
        // Shuffle is applied and saved on both paths, so the stored setting follows the last queue
        // that was played.
        player.setShuffleModeEnabled(shuffle);
        Store.setShuffle(this, shuffle);
        // prepare is called on both paths, so playback can start even when the player is idle.
        player.prepare();
        player.play();
    }

    /** At start, the song that was playing last, at its position, paused. */
    private void resume() {
        Track t = lib.bySlug(Store.lastSlug(this));
        // Does nothing when the last song is gone from the library, or when the player already
        // holds items, so a loaded queue is not replaced.
        if (t == null || player.getMediaItemCount() > 0) return;
        List<Track> all = lib.site.tracks;
        List<MediaItem> items = new ArrayList<>();
        for (Track s : all) items.add(item(s));
        // The whole song list becomes the queue, starting at the last song and its saved position;
        // with no play call, it stays paused.
        player.setMediaItems(items, all.indexOf(t), Store.lastPos(this));
        player.prepare();
    }

    public void togglePlay() {
        if (player == null) return;
        if (player.isPlaying()) { player.pause(); return; }
        // From idle, the player must be prepared before play has any effect; once ended, it goes
        // back to the current item's default position so play starts again.
        if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
        if (player.getPlaybackState() == Player.STATE_ENDED) player.seekToDefaultPosition();
        player.play();
    }

    /** The song failed: play it from the next address it has not tried, if any. */
    private void playFailed() {
        Track t = currentTrack();
        Set<String> done = t == null ? null : tried.get(t.slug);
        // Asks the track for an address not yet in its tried set; an empty answer (or no current
        // song) shows the error and gives up.
        String next = t == null ? "" : t.nextAudio(done == null ? Collections.emptySet() : done);
        if (next.isEmpty()) {
            Toast.makeText(this, R.string.err_play, Toast.LENGTH_LONG).show();
            return;
        }
        // Replaces only the failing item and keeps the queue and index. item(t, next) adds next to
        // tried, so each further failure moves on until nextAudio has nothing left.
        player.replaceMediaItem(player.getCurrentMediaItemIndex(), item(t, next));
        player.prepare();
        player.play();
        Toast.makeText(this, R.string.err_other_source, Toast.LENGTH_SHORT).show();
    }

    public void shareSong(Track t) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, ShareLink.message(t.title, Store.siteUrl(this), t.slug));
        startActivity(Intent.createChooser(send, getString(R.string.share_title)));
    }

    // ----- lists and offline

    /** Saves the lists and redraws what shows them. */
    public void listsChanged() {
        // Saves before redrawing, so each change from the pickers and toggles is stored as soon as
        // it is made.
        Store.saveLists(this, lib.lists);
        // plId keeps an open playlists page on the list it is showing.
        if (playlists != null) playlists.show(plId);
        if (now != null) now.update(currentTrack(), false);
        if (settings != null) settings.refresh();
    }

    public void toggleFav(Track t) {
        lib.lists.setFav(t.slug, !lib.lists.isFav(t.slug));
        listsChanged();
    }

    /** Adds the song to a list, or takes it out of one that has it; the last row makes a new list. */
    public void showPlaylistPicker(Track t) {
        List<MyLists.Playlist> all = lib.lists.playlists();
        // One label per list plus a final new-list row; lists that already hold the song get a
        // check-mark prefix. For example, with lists A and B where B holds the song, the labels
        // are "A", "✓ B", then the new-list text.
        String[] labels = new String[all.size() + 1];
        for (int i = 0; i < all.size(); i++)
            labels[i] = (all.get(i).slugs.contains(t.slug) ? "\u2713 " : "") + all.get(i).name;
        labels[all.size()] = getString(R.string.pl_new);
        Dialogs.menu(this, getString(R.string.pl_pick_title), labels, i -> {
            if (i == all.size()) {
                Dialogs.prompt(this, getString(R.string.pl_new), "", getString(R.string.pl_create), name -> {
                    MyLists.Playlist p = lib.lists.create(name);
                    if (p == null) {
                        // create returns null for an empty cleaned name or for a name already in
                        // use regardless of case; the cleaned name decides which message is shown.
                        Toast.makeText(this, MyLists.cleanName(name).isEmpty()
                                ? R.string.pl_name_needed : R.string.pl_exists, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    lib.lists.add(p.id, t.slug);
                    listsChanged();
                    Toast.makeText(this, getString(R.string.pl_added_to, p.name), Toast.LENGTH_SHORT).show();
                });
                return;
            }
            MyLists.Playlist p = all.get(i);
            boolean had = p.slugs.contains(t.slug);
            // Picking a list flips membership: the song is removed if present, otherwise added at
            // the end.
            if (had) lib.lists.remove(p.id, t.slug); else lib.lists.add(p.id, t.slug);
            listsChanged();
            Toast.makeText(this, getString(had ? R.string.pl_removed_from : R.string.pl_added_to, p.name),
                    Toast.LENGTH_SHORT).show();
        });
    }

    public void toggleOffline(Track t) {
        // Removes the saved copy, or asks for one to be saved; offlineChanged then redraws the
        // views that show the offline state.
        if (Offline.has(this, t)) {
            Offline.remove(this, t);
            Toast.makeText(this, R.string.removed_offline, Toast.LENGTH_SHORT).show();
        } else {
            Offline.request(this, Collections.singletonList(t));
            Toast.makeText(this, R.string.saving_now, Toast.LENGTH_SHORT).show();
        }
        offlineChanged();
    }

    private void offlineChanged() {
        if (settings != null) settings.refresh();
        if (now != null) now.update(currentTrack(), true);
    }

    // ----- documents chosen in settings

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Returns early when the pick was cancelled or gave no document.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (request == 11) {
            try {
                String html = Store.readAll(getContentResolver().openInputStream(uri));
                // Parses once before saving, so a page that fails to parse is reported through
                // BadPage and never replaces the stored one.
                SiteData.parse(html, "");
                // Saved with "file" as its origin; lib.load then parses it again and redraws
                // through changed.
                Store.savePage(this, html, "file");
                lib.load();
                Toast.makeText(this, getString(R.string.updated_ok, lib.site.tracks.size()), Toast.LENGTH_SHORT).show();
            } catch (SiteData.BadPage e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                // A read failure is reported with the network error text and the document's
                // address.
                Toast.makeText(this, getString(R.string.err_network, uri), Toast.LENGTH_LONG).show();
            }
        } else if (request == 13) {
            // try-with-resources closes the stream on both outcomes; a null stream or a JSON
            // failure reaches the catch as a RuntimeException.
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                out.write(lib.lists.toJson().getBytes(StandardCharsets.UTF_8));
                Toast.makeText(this, R.string.lists_exported, Toast.LENGTH_SHORT).show();
            } catch (IOException | RuntimeException e) {
                Toast.makeText(this, R.string.lists_export_fail, Toast.LENGTH_LONG).show();
            }
        } else if (request == 14) {
            int added;
            try {
                // The imported lists are merged into the current ones; added counts new
                // favourites, new lists and songs newly added to lists.
                added = lib.lists.addAll(MyLists.fromJson(Store.readAll(getContentResolver().openInputStream(uri))));
            } catch (MyLists.BadFile | IOException | RuntimeException e) {
                Toast.makeText(this, R.string.lists_import_bad, Toast.LENGTH_LONG).show();
                return;
            }
            // An import that adds nothing changes nothing, so listsChanged and its save are
            // skipped.
            if (added == 0) {
                Toast.makeText(this, R.string.lists_import_nothing, Toast.LENGTH_SHORT).show();
                return;
            }
            listsChanged();
            Toast.makeText(this, getString(R.string.lists_imported, added), Toast.LENGTH_SHORT).show();
        }
        // Runs after every handled document except an import that failed or added nothing, both of
        // which returned earlier.
        if (settings != null) settings.refresh();
    }
}
