/*
 * Drives the main screen through MainActivity with the stub site loaded before each test: search
 * filtering, group headings, the now-playing bar and its overlay, and how the Phone, Tablet and
 * Auto layout choices change what is shown. Each screen test starts from launch() and inspects the
 * live view tree with find, tap and icon from Host. The last test calls Query and Track directly
 * to pin down the filtering, grouping, clock and queue rules behind the screen.
 */
package app.dorsavo;

import static org.junit.Assert.*;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The main screen, its overlays and the layout choice, through MainActivity. */
public class MainScreenTest extends Host {
    @Before
    public void load() throws Exception { useSite(); }

    @Test
    public void searchFiltersByTitleAndWords() {
        launch();
        TextView search = (TextView) find(screen(), "Search titles, words, credits");
        assertNotNull(find(screen(), "3 songs"));
        // Matching ignores case, so "LIGHT" finds Morning Light, and the counter switches to the
        // "1 of 3 songs" form.
        search.setText("LIGHT");
        assertNotNull(find(screen(), "1 of 3 songs"));
        assertNotNull(find(screen(), "Morning Light"));
        assertNull(find(screen(), "Evening Bells"));
        // Each word is matched on its own, so "climbing hill" still finds lyrics where other words
        // lie between them. A group heading whose songs are all filtered out is hidden as well.
        search.setText("climbing hill");
        assertNotNull(find(screen(), "Morning Light"));
        assertNull(find(screen(), "Side A"));
        // An empty query brings back the plain total.
        search.setText("");
        assertNotNull(find(screen(), "3 songs"));
        // In a field taller than its line the caret stands beside the centred text.
        search.setMinHeight(300);
        search.requestFocus();
        // The new minimum height only takes effect after layout, so drawing before the height
        // reaches 300 would measure the old field.
        Host.waitFor(() -> search.getHeight() == 300);
        float[] caret = new float[2];
        // This canvas keeps the top and bottom of the last rectangle drawn, which is the caret.
        search.draw(new Canvas() {
            @Override public void drawRect(float l, float t, float r, float b, Paint p) {
                caret[0] = t;
                caret[1] = b;
            }
        });
        // The caret's midpoint must sit at half of the 300-pixel field, give or take one pixel.
        assertEquals(150, (caret[0] + caret[1]) / 2, 1);
    }

    @Test
    public void groupsShowTheirHeadings() {
        launch();
        assertNotNull(find(screen(), "Stub Songs"));
        assertNotNull(find(screen(), "Side A"));
        assertNotNull(find(screen(), "Side B"));
    }

    @Test
    public void tappedSongShowsInTheBarAndOpensNowPlaying() {
        MainActivity a = launch();
        // The bar appears only once a song has been chosen.
        assertNull(find(screen(), "Now playing"));
        tap(screen(), "River Song");
        Host.waitFor(() -> "river".equals(a.currentSlug()));
        // The current song's title in the list is drawn in the activity's accent colour.
        assertEquals(a.accent, ((TextView) find(screen(), "River Song")).getCurrentTextColor());
        tap(screen(), "Now playing");
        assertNotNull(find(screen(), "Close"));
        tap(screen(), "Close");
        assertNull(find(screen(), "Close"));
        tap(screen(), "Now playing");
        // Back closes the overlay just as Close does.
        a.onBackPressed();
        assertNull(find(screen(), "Close"));
    }

    @Test
    public void layoutsFollowTheChoice() {
        launch();
        tap(screen(), "Settings");
        tap(screen(), "Tablet");
        // In Tablet layout the shuffle control is on the main screen even while Settings is still
        // open, as the "Layout" label shows.
        assertNotNull(icon(screen(), R.drawable.ic_shuffle));
        assertNotNull(find(screen(), "Layout"));
        started.get().onBackPressed();
        assertNull(find(screen(), "Now playing"));
        assertNotNull(icon(screen(), R.drawable.ic_shuffle));
        tap(screen(), "Settings");
        tap(screen(), "Phone");
        started.get().onBackPressed();
        // Phone layout keeps shuffle off the main screen.
        assertNull(icon(screen(), R.drawable.ic_shuffle));
        tap(screen(), "Settings");
        tap(screen(), "Auto");
        assertNull(icon(screen(), R.drawable.ic_shuffle));
        // Auto follows the screen width: at the default width it stays on the phone form, and once
        // the qualifiers report sw600dp, tapping Auto again picks the tablet form.
        RuntimeEnvironment.setQualifiers("sw600dp");
        tap(screen(), "Auto");
        assertNotNull(icon(screen(), R.drawable.ic_shuffle));
    }

    @Test
    public void settingsAndPlaylistsCloseWithArrowAndBack() {
        MainActivity a = launch();
        tap(screen(), "Settings");
        tapIcon(screen(), R.drawable.ic_back_arrow);
        assertNull(find(screen(), "Layout"));
        tap(screen(), "Settings");
        a.onBackPressed();
        assertNull(find(screen(), "Layout"));
        tap(screen(), "Playlists");
        tap(screen(), "\u2665 Favourites");
        // Back from an open playlist first returns to the list of playlists. A second Back closes
        // the whole view.
        a.onBackPressed();
        assertNotNull(find(screen(), "New playlist"));
        a.onBackPressed();
        assertNull(find(screen(), "New playlist"));
        tap(screen(), "Playlists");
        tap(screen(), "Close");
        assertNull(find(screen(), "New playlist"));
    }

    /**
     * Title and slug are set to the same value, so sameQueue below can be given titles as the
     * queue.
     */
    private static Track track(String title, String group, String lyrics) {
        Track t = new Track();
        t.title = t.slug = title;
        t.group = group;
        t.lyrics = lyrics;
        return t;
    }

    @Test
    public void queryRules() {
        // Matching trims the query, ignores case and also searches the lyrics. "sky GREY" needs
        // every word, so only Rain Song passes, a missing word leaves no match, and a null query
        // keeps everything.
        List<Track> all = Arrays.asList(track("Rain Song", "A", "Grey SKY"), track("Sun", "A", "sky blue"));
        assertEquals(2, Query.filter(all, "  sky ").size());
        assertEquals(1, Query.filter(all, "sky GREY").size());
        assertEquals(0, Query.filter(all, "sky moon").size());
        assertEquals(2, Query.filter(all, null).size());
        // Tracks that all share one group, or no tracks at all, count as ungrouped. Mixing "A"
        // with an empty group counts as grouped.
        assertFalse(Query.hasGroups(all));
        assertFalse(Query.hasGroups(all.subList(0, 0)));
        assertTrue(Query.hasGroups(Arrays.asList(all.get(0), track("X", "", ""))));
        // Milliseconds are cut to whole seconds: 65999 ms gives 65 s, shown as 1:05, and 3725000
        // ms gives 1 h 2 min 5 s. Negative input shows 0:00.
        assertEquals("1:05", Query.clock(65999));
        assertEquals("1:02:05", Query.clock(3725000));
        assertEquals("0:00", Query.clock(-5));
        // The order must match as well, so the reversed list is not the same queue.
        assertTrue(Query.sameQueue(Arrays.asList("Rain Song", "Sun"), all));
        assertFalse(Query.sameQueue(Arrays.asList("Sun", "Rain Song"), all));
    }
}
