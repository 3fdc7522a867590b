/*
 * Plays songs through MainActivity and the real PlaybackService against the stub site, reaching
 * the player through the activity's player field. The tests tap the bar and the now-playing
 * controls, then wait for the player to reach the expected state, because commands to the service
 * complete asynchronously. Other tests cover how shuffle, repeat and the last position survive
 * closing and relaunching, how a failing audio address falls back, the Words and Info views, and
 * sharing. After a relaunch, started refers to the new activity's controller.
 */
package app.dorsavo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Playing through MainActivity and the real PlaybackService, against the stub site. */
public class PlaybackTest extends Host {
    @Before
    public void load() throws Exception { useSite(); }

    @Test
    public void tapPauseNextPreviousSeek() {
        MainActivity a = launch();
        tap(screen(), "Evening Bells");
        Host.waitFor(() -> a.player.isPlaying());
        assertEquals(a.accent, ((TextView) find(screen(), "Evening Bells")).getCurrentTextColor());
        assertNotNull(find(screen(), "Now playing"));
        // In the bar the play/pause control is found by the text "Play", and tapping it while
        // playing pauses.
        tap(screen(), "Play");
        Host.waitFor(() -> !a.player.isPlaying());
        tap(screen(), "Now playing");
        tapIcon(screen(), R.drawable.ic_play);
        Host.waitFor(() -> a.player.isPlaying());
        tapIcon(screen(), R.drawable.ic_next);
        Host.waitFor(() -> a.currentSlug().equals("morning"));
        tapIcon(screen(), R.drawable.ic_prev);
        Host.waitFor(() -> a.currentSlug().equals("evening") && a.player.isPlaying());
        SeekBar seek = seekBar(screen());
        // setProgress alone does not seek. The listener's onStopTrackingTouch, called through the
        // Robolectric shadow, is where the seek is sent to the player.
        seek.setProgress(1500);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        Host.waitFor(() -> a.player.getCurrentPosition() >= 1500);
    }

    /**
     * Depth-first search that returns the first SeekBar in the tree, or null if there is none.
     */
    private static SeekBar seekBar(android.view.View v) {
        if (v instanceof SeekBar) return (SeekBar) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                SeekBar s = seekBar(((android.view.ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        return null;
    }

    @Test
    public void shuffleAndRepeatSurviveRestart() {
        MainActivity a = launch();
        tap(screen(), "Evening Bells");
        tap(screen(), "Now playing");
        tapIcon(screen(), R.drawable.ic_shuffle);
        tapIcon(screen(), R.drawable.ic_repeat);
        // Both modes must have reached the player before close(), or the restart could not see
        // them.
        Host.waitFor(() -> a.player.getShuffleModeEnabled() && a.player.getRepeatMode() == Player.REPEAT_MODE_ONE);
        close();
        MainActivity b = launch();
        assertTrue(b.player.getShuffleModeEnabled());
        assertEquals(Player.REPEAT_MODE_ONE, b.player.getRepeatMode());
        // A second screen over it connects too; each screen's player goes with its screen.
        MediaController first = (MediaController) b.player;
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        Host.waitFor(() -> second.get().player != null);
        second.destroy();
        // Destroying the second screen releases only its own controller, so the first stays
        // connected until its own screen is destroyed.
        assertTrue(first.isConnected());
        started.destroy();
        assertFalse(first.isConnected());
    }

    @Test
    public void positionTicks() {
        launch();
        MainActivity a = paused("Evening Bells");
        a.player.seekTo(2500);
        // 2500 ms is shown as 0:02 because the clock truncates to whole seconds, and the 0:04
        // label is also shown.
        Host.waitFor(() -> find(screen(), "0:02") != null);
        assertNotNull(find(screen(), "0:04"));
    }

    @Test
    public void wordsAndInfoShowTheSong() {
        launch();
        MainActivity a = paused("Morning Light");
        tap(screen(), "Words");
        assertNotNull(find(screen(), "Wake up, the morning light\nis climbing up the hill"));
        tap(screen(), "Info");
        // Info builds one text from the making note, the description, the release list with its
        // entries, and the credits, with blank lines between the sections.
        assertNotNull(find(dialog(), "Made: Recorded in one take\n\nA song about early starts.\n\nReleased:\n"
                + "  EP — First Light (2024)\n  #1  First Light EP\n\nCredits:\n  Words: Ann Writer\n  Guitar: Bo Player"));
    }

    @Test
    public void failingAddressPlaysFromTheNextOneThenGivesUp() {
        MainActivity a = launch();
        Track morning = a.lib.bySlug("morning");
        // With no alternatives and a broken main address, Morning Light has nowhere to fall back
        // to.
        morning.alt.clear();
        morning.mainAudio = morning.audio = morning.audio + ".gone";
        tap(screen(), "River Song");
        Host.waitFor(() -> a.player.isPlaying());
        // River Song still plays, and the toast says that another address was used.
        assertEquals(a.getString(R.string.err_other_source), toast());
        tap(screen(), "Morning Light");
        Host.waitFor(() -> a.getString(R.string.err_play).equals(toast()));
    }

    @Test
    public void shareSendsTitleAndLink() throws Exception {
        launch();
        MainActivity a = paused("Morning Light");
        tap(screen(), "Share");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // Share starts a chooser, and the actual send intent is inside it under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The text is the title, a newline, then the site address with "#" and the slug.
        assertEquals("Morning Light\n" + site() + "#morning", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void lastSongComesBackPausedAtItsPosition() {
        launch();
        MainActivity a = paused("Evening Bells");
        a.player.seekTo(1200);
        // Waiting until the player is ready and exactly at 1200 makes sure the position is settled
        // before the activity stops.
        Host.waitFor(() -> a.player.getPlaybackState() == Player.STATE_READY && a.player.getCurrentPosition() == 1200);
        // Pausing and stopping runs the lifecycle steps in which the position is stored before the
        // close.
        started.pause().stop();
        close();
        MainActivity b = launch();
        Host.waitFor(() -> b.currentSlug().equals("evening"));
        // The song comes back paused, not playing, at the stored position.
        assertFalse(b.player.getPlayWhenReady());
        assertEquals(1200, b.player.getCurrentPosition());
    }
}
