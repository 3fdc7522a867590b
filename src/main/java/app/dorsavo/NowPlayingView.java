/*
 * Builds the now-playing screen around the activity's shared player and keeps it in step with
 * playback. The constructor lays out views top to bottom and wires the controls either straight to
 * a.player or to activity methods that act on the track returned by currentTrack() at click time.
 * There are two refresh paths: update does the full refresh but exits early when the same song is
 * still shown and no refresh is forced, while tickPosition only moves the seek bar and time
 * labels. The dragging flag and shownSlug are the state shared between the listeners and these two
 * refresh methods.
 */
package app.dorsavo;

import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;

/**
 * The now-playing screen: cover, title row, seek bar, transport controls,
 * action buttons and lyrics. With {@code overlay} set it gets a header with a
 * close button.
 *
 * Lyrics swap into the cover area and are rewound only when the song changes,
 * so scrolling them is not interrupted by refreshes.
 */
final class NowPlayingView extends LinearLayout {

    private final MainActivity a;
    private final ImageView cover, heart, share, play, shuffle, repeat;
    private final TextView title, sub, pos, dur, wordsText;
    private final ScrollView wordsScroll;
    private final SeekBar seek;
    private final LinearLayout wordsBtn, infoBtn, saveBtn, listBtn;
    /**
     * wordsOn decides whether the lyrics or the cover fill the stage; dragging is true while the
     * user holds the seek thumb, so tickPosition does not pull it back mid-drag.
     */
    private boolean wordsOn, dragging;
    private String shownSlug = "";  // detect song change -> refill the words

    NowPlayingView(MainActivity act, boolean overlay) {
        super(act);
        a = act;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);
        // A clickable root consumes touches on empty areas instead of letting them reach views
        // behind it.
        setClickable(true);
        int pad = Ui.dp(act, 16);
        setPadding(pad, Ui.dp(act, 8), pad, pad);

        if (overlay) {
            LinearLayout top = new LinearLayout(act);
            top.setGravity(Gravity.CENTER_VERTICAL);
            ImageView close = Ui.icon(act, R.drawable.ic_down, Ui.TEXT);
            close.setPadding(Ui.dp(act, 8), Ui.dp(act, 8), Ui.dp(act, 8), Ui.dp(act, 8));
            Ui.pressable(close, 0, 24, act);
            close.setContentDescription(act.getString(R.string.close));
            close.setOnClickListener(v -> act.closeNow());
            top.addView(close, new LayoutParams(Ui.dp(act, 48), Ui.dp(act, 48)));
            TextView nowLabel = Ui.text(act, act.getString(R.string.now_playing), 14, Ui.DIM, false);
            nowLabel.setGravity(Gravity.CENTER);
            top.addView(nowLabel, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // The spacer is as wide as the 48dp close button, so the weighted label between them
            // is centred on the row.
            View spacer = new View(act);
            top.addView(spacer, new LayoutParams(Ui.dp(act, 48), 1));
            addView(top);
        }

        // The stage stacks the cover and the lyrics scroll at the same size, and update makes only
        // one of them visible; the zero height with weight 1 gives the stage whatever height the
        // fixed rows leave.
        FrameLayout stage = new FrameLayout(act);
        cover = new ImageView(act);
        cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        stage.addView(cover, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        wordsScroll = new ScrollView(act);
        wordsText = Ui.text(act, "", 16, Ui.TEXT, false);
        wordsText.setLineSpacing(0, 1.15f);
        wordsText.setPadding(Ui.dp(act, 4), Ui.dp(act, 8), Ui.dp(act, 4), Ui.dp(act, 8));
        wordsText.setTextIsSelectable(true);
        wordsScroll.addView(wordsText);
        wordsScroll.setVisibility(GONE);
        stage.addView(wordsScroll, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LayoutParams sl = Ui.lp(LayoutParams.MATCH_PARENT, 0, 1f);
        sl.setMargins(0, Ui.dp(act, 8), 0, Ui.dp(act, 8));
        addView(stage, sl);

        // Title row: [♥][centred two-line title][share], with 48dp tap targets.
        LinearLayout titleRow = new LinearLayout(act);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        heart = Ui.icon(act, R.drawable.ic_heart_outline, Ui.DIM);
        heart.setPadding(Ui.dp(act, 10), Ui.dp(act, 10), Ui.dp(act, 10), Ui.dp(act, 10));
        Ui.pressable(heart, 0, 24, act);
        // The track is looked up at click time rather than captured, and a null track makes the
        // click do nothing.
        heart.setOnClickListener(v -> {
            Track t = a.currentTrack();
            if (t != null) a.toggleFav(t);
        });
        titleRow.addView(heart, new LayoutParams(Ui.dp(act, 48), Ui.dp(act, 48)));
        title = Ui.text(act, "", 21, Ui.TEXT, true);
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        titleRow.addView(title, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        share = Ui.icon(act, R.drawable.ic_share, Ui.TEXT);
        share.setPadding(Ui.dp(act, 12), Ui.dp(act, 12), Ui.dp(act, 12), Ui.dp(act, 12));
        Ui.pressable(share, 0, 24, act);
        share.setContentDescription(act.getString(R.string.share_song));
        share.setOnClickListener(v -> {
            Track t = a.currentTrack();
            if (t != null) a.shareSong(t);
        });
        titleRow.addView(share, new LayoutParams(Ui.dp(act, 48), Ui.dp(act, 48)));
        addView(titleRow);
        sub = Ui.text(act, "", 13, Ui.DIM, false);
        sub.setGravity(Gravity.CENTER);
        sub.setMaxLines(2);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        addView(sub);

        seek = new SeekBar(act);
        seek.getProgressDrawable().setColorFilter(act.accent, PorterDuff.Mode.SRC_IN);
        seek.getThumb().setColorFilter(act.accent, PorterDuff.Mode.SRC_IN);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The position label follows the thumb only for user changes; programmatic setProgress
            // calls from tickPosition pass false and are ignored here.
            public void onProgressChanged(SeekBar s, int p, boolean u) {
                if (u) pos.setText(Query.clock(p));
            }

            public void onStartTrackingTouch(SeekBar s) {
                dragging = true;
            }

            // The seek is applied once, on release, using the progress in milliseconds, since
            // tickPosition sets the bar's max from the player's duration.
            public void onStopTrackingTouch(SeekBar s) {
                dragging = false;
                if (a.player != null) a.player.seekTo(s.getProgress());
            }
        });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        sp.topMargin = Ui.dp(act, 10);
        addView(seek, sp);
        LinearLayout times = new LinearLayout(act);
        pos = Ui.text(act, "0:00", 12, Ui.DIM, false);
        dur = Ui.text(act, "0:00", 12, Ui.DIM, false);
        dur.setGravity(Gravity.END);
        times.addView(pos, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        times.addView(dur, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addView(times);

        LinearLayout ctl = new LinearLayout(act);
        ctl.setGravity(Gravity.CENTER);
        shuffle = btn(R.drawable.ic_shuffle, 44, v -> {
            if (a.player != null) {
                // The mode is read back from the player after toggling, so the stored value
                // matches what the player actually holds.
                a.player.setShuffleModeEnabled(!a.player.getShuffleModeEnabled());
                Store.setShuffle(a, a.player.getShuffleModeEnabled());
            }
        });
        ImageView prevBtn = btn(R.drawable.ic_prev, 52, v -> {
            if (a.player != null) a.player.seekToPrevious();
        });
        play = btn(R.drawable.ic_play, 72, v -> a.togglePlay());
        // The play button becomes a filled accent disc with 36 as half its 72dp size, and its icon
        // is tinted with the background colour.
        play.setBackground(Ui.round(a.accent, 36, a));
        play.setColorFilter(Ui.BG);
        play.setPadding(Ui.dp(a, 14), Ui.dp(a, 14), Ui.dp(a, 14), Ui.dp(a, 14));
        ImageView nextBtn = btn(R.drawable.ic_next, 52, v -> {
            if (a.player != null) a.player.seekToNext();
        });
        repeat = btn(R.drawable.ic_repeat, 44, v -> {
            if (a.player == null) return;
            // The modes cycle OFF, ALL, ONE, then back to OFF; for example, a press while in ALL
            // switches to ONE.
            int m = a.player.getRepeatMode();
            int nm = m == Player.REPEAT_MODE_OFF ? Player.REPEAT_MODE_ALL
                    : m == Player.REPEAT_MODE_ALL ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF;
            a.player.setRepeatMode(nm);
            Store.setRepeat(a, nm);  // persist the chosen repeat mode
        });
        View[] ctrls = {shuffle, prevBtn, play, nextBtn, repeat};
        for (View v : ctrls) {
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            cp.setMargins(Ui.dp(a, 6), 0, Ui.dp(a, 6), 0);
            ctl.addView(v, cp);
        }
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        cl.topMargin = Ui.dp(a, 6);
        addView(ctl, cl);

        LinearLayout acts = new LinearLayout(act);
        acts.setGravity(Gravity.CENTER);
        // update is forced here because, with the song unchanged, it would otherwise return before
        // it swaps the cover and lyrics.
        wordsBtn = Ui.iconButton(act, R.drawable.ic_lyrics, act.getString(R.string.words), 24, 0, Ui.TEXT, v -> {
            wordsOn = !wordsOn;
            update(a.currentTrack(), true);
        });
        infoBtn = Ui.iconButton(act, R.drawable.ic_info, act.getString(R.string.about_song), 24, 0, Ui.TEXT, v -> {
            Track t = a.currentTrack();
            if (t != null) Dialogs.info(a, t, a.lib.site);
        });
        saveBtn = Ui.iconButton(act, R.drawable.ic_download, act.getString(R.string.save_offline), 24, 0, Ui.TEXT, v -> {
            Track t = a.currentTrack();
            if (t != null) a.toggleOffline(t);
        });
        listBtn = Ui.iconButton(act, R.drawable.ic_playlist_add, act.getString(R.string.pl_add_short), 24, 0, Ui.TEXT, v -> {
            Track t = a.currentTrack();
            if (t != null) a.showPlaylistPicker(t);
        });
        // The display order differs from the creation order, and equal weights give each of the
        // four buttons a quarter of the row.
        for (View b : new View[]{wordsBtn, infoBtn, listBtn, saveBtn}) {
            acts.addView(b, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        al.topMargin = Ui.dp(act, 8);
        addView(acts, al);
    }

    /**
     * Builds a square icon button sizeDp wide, with a pressed ripple radius of half that size, so
     * a 52dp button gets 26.
     */
    private ImageView btn(int res, int sizeDp, View.OnClickListener click) {
        ImageView v = Ui.icon(a, res, Ui.TEXT);
        v.setPadding(Ui.dp(a, 10), Ui.dp(a, 10), Ui.dp(a, 10), Ui.dp(a, 10));
        Ui.pressable(v, 0, sizeDp / 2f, a);
        v.setOnClickListener(click);
        v.setLayoutParams(new LayoutParams(Ui.dp(a, sizeDp), Ui.dp(a, sizeDp)));
        return v;
    }

    /** Full refresh: track metadata, cover, lyrics, play/pause + modes. */
    void update(Track t, boolean forceCover) {
        Player p = a.player;
        boolean playing = p != null && p.isPlaying();
        // The play/pause icon and the mode tints are refreshed on every call, before the early
        // return below.
        play.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        if (p != null) {
            shuffle.setColorFilter(p.getShuffleModeEnabled() ? a.accent : Ui.DIM);
            int m = p.getRepeatMode();
            repeat.setImageResource(m == Player.REPEAT_MODE_ONE ? R.drawable.ic_repeat_one : R.drawable.ic_repeat);
            repeat.setColorFilter(m == Player.REPEAT_MODE_OFF ? Ui.DIM : a.accent);
        }
        // A null track maps to an empty slug, the same value shownSlug starts with.
        String slug = t == null ? "" : t.slug;
        boolean fav = t != null && a.lib.lists.isFav(slug);
        heart.setImageResource(fav ? R.drawable.ic_heart : R.drawable.ic_heart_outline);
        heart.setColorFilter(fav ? a.accent : Ui.DIM);
        heart.setContentDescription(a.getString(fav ? R.string.fav_remove : R.string.fav_add));
        // If the slug is unchanged and the call is not forced, only the subtitle is refreshed. A
        // null track seen while shownSlug is still empty also counts as unchanged.
        boolean songChanged = !slug.equals(shownSlug);
        if (songChanged || forceCover) {
            shownSlug = slug;
        } else {
            sub.setText(subLine(t));
            return;
        }
        // With no track, the view clears the text and always shows the empty cover, whatever
        // wordsOn says.
        if (t == null) {
            title.setText("");
            sub.setText("");
            cover.setImageDrawable(null);
            wordsScroll.setVisibility(GONE);
            cover.setVisibility(VISIBLE);
            return;
        }
        title.setText(t.title);
        sub.setText(subLine(t));
        // Load a larger (~400px) cover source for the big artwork.
        Covers.show(a, cover, Track.coverAt(t.cover, 400), t.title, Ui.dp(a, 300));
        // Rewind the words only on an actual song change -- forced refreshes
        // must not reset the user's scrolling.
        if (songChanged) wordsScroll.scrollTo(0, 0);
        // An empty lyrics string shows the placeholder text in the dim colour.
        wordsText.setText(t.lyrics.isEmpty() ? a.getString(R.string.no_words) : t.lyrics);
        wordsText.setTextColor(t.lyrics.isEmpty() ? Ui.DIM : Ui.TEXT);
        wordsScroll.setVisibility(wordsOn ? VISIBLE : GONE);
        cover.setVisibility(wordsOn ? GONE : VISIBLE);
        ((TextView) wordsBtn.getChildAt(1)).setTextColor(wordsOn ? a.accent : Ui.DIM);
        ((ImageView) wordsBtn.getChildAt(0)).setColorFilter(wordsOn ? a.accent : Ui.TEXT);

        // The label gives precedence to saved, then queued, then the plain save prompt.
        boolean has = Offline.has(a, t), queued = Offline.queued(t);
        ((TextView) saveBtn.getChildAt(1)).setText(has ? R.string.saved_offline
                : queued ? R.string.saving_short : R.string.save_offline);
        ((ImageView) saveBtn.getChildAt(0)).setImageResource(has ? R.drawable.ic_saved : R.drawable.ic_download);
        ((ImageView) saveBtn.getChildAt(0)).setColorFilter(has ? a.accent : Ui.TEXT);
        // INVISIBLE keeps the info button's slot, so the other three action buttons do not shift
        // when a track has no info.
        infoBtn.setVisibility(t.hasInfo() ? VISIBLE : INVISIBLE);
    }

    /** Subtitle under the title: loading state, the track's subtitle, or the site artist. */
    private String subLine(Track t) {
        if (t == null) return "";
        Player p = a.player;
        // The loading text appears only while the player is buffering and also intends to play,
        // not while it is paused in a buffering state.
        if (p != null && p.getPlaybackState() == Player.STATE_BUFFERING && p.getPlayWhenReady())
            return a.getString(R.string.loading);
        String s = t.subtitle();
        // An empty track subtitle falls back to the library site's artist.
        return s.isEmpty() ? a.lib.site.artist : s;
    }

    /** Cheap periodic update: seek bar, position, duration and subtitle. */
    void tickPosition() {
        Player p = a.player;
        // Skipping while dragging leaves the thumb and the position label under the user's
        // control.
        if (p == null || dragging) return;
        long d = p.getDuration();
        // An unset or negative duration gives a max of 0, and the duration label is then left
        // empty; a longer one is clamped to int, so 200000 ms stays 200000.
        int max = d == C.TIME_UNSET || d < 0 ? 0 : (int) Math.min(d, Integer.MAX_VALUE);
        seek.setMax(max);
        seek.setProgress((int) Math.min(p.getCurrentPosition(), Integer.MAX_VALUE));
        pos.setText(Query.clock(p.getCurrentPosition()));
        dur.setText(max > 0 ? Query.clock(max) : "");
        // Calling subLine on every tick makes the loading text appear and clear as buffering
        // starts and ends, without a full update.
        sub.setText(subLine(a.currentTrack()));
    }
}
