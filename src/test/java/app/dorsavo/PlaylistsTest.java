/*
 * Favourites and playlists are driven through MainActivity, now playing and PlaylistsView, then
 * MyLists is checked directly. The screen tests change the lists either by tapping, or by calling
 * a.lib.lists and then listsChanged() so the views pick the change up. Changes are saved across
 * restarts, exported to a JSON file and merged back in on import. myListsRules pins down name
 * handling, duplicate and range checks, slug-to-track resolution and the JSON round trip without
 * any screen.
 */
package app.dorsavo;

import static org.junit.Assert.*;

import android.content.DialogInterface;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Favourites and playlists, through MainActivity and PlaylistsView; then MyLists' rules. */
public class PlaylistsTest extends Host {
    @Before
    public void load() throws Exception { useSite(); }

    @Test
    public void favouriteFromNowPlayingAndFromTheList() {
        launch();
        MainActivity a = paused("Evening Bells");
        tap(screen(), "Add to favourites");
        assertTrue(a.lib.lists.isFav("evening"));
        // The filled heart icon is what marks a favourite in now playing.
        assertNotNull(icon(screen(), R.drawable.ic_heart));
        tap(screen(), "Close");
        tap(screen(), "Playlists");
        tap(screen(), "\u2665 Favourites");
        tap(screen(), "Remove from favourites");
        assertFalse(a.lib.lists.isFav("evening"));
        // Removing the last favourite shows the empty-state hint.
        assertNotNull(find(screen(), "No favourites yet. Tap the heart under a playing song."));
    }

    @Test
    public void createRefusesEmptyAndTakenNamesThenPickerAddsAndRemoves() {
        launch();
        MainActivity a = paused("Evening Bells");
        tap(screen(), "Close");
        tap(screen(), "Playlists");
        tap(screen(), "New playlist");
        // A name of only spaces is refused with a toast.
        answer("  ", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Give the playlist a name.", toast());
        tap(screen(), "New playlist");
        // Runs of spaces inside a name are collapsed, so this list is shown and picked later as
        // "Road trip".
        answer("Road  trip", DialogInterface.BUTTON_POSITIVE);
        assertNotNull(find(screen(), "This playlist is empty. Add songs from now playing."));
        tap(screen(), "Close");
        tap(screen(), "New playlist");
        // The check for an existing name ignores case and surrounding spaces, so "road trip "
        // clashes.
        answer("road trip ", DialogInterface.BUTTON_POSITIVE);
        assertEquals("A playlist with that name exists already.", toast());
        tap(screen(), "Close");
        tap(screen(), "Now playing");
        tap(screen(), "Playlist");
        tap(dialog(), "Road trip");
        assertEquals("Added to Road trip", toast());
        tap(screen(), "Playlist");
        // In the picker, a "✓ " prefix marks the lists that already hold the song, and tapping it
        // removes the song.
        tap(dialog(), "\u2713 Road trip");
        assertEquals("Removed from Road trip", toast());
        tap(screen(), "Playlist");
        tap(dialog(), "New playlist");
        answer("Night", DialogInterface.BUTTON_POSITIVE);
        // Creating a list from the picker also adds the current song. Night is the second list,
        // after Road trip.
        assertEquals(Collections.singletonList("evening"), a.lib.lists.playlists().get(1).slugs);
    }

    @Test
    public void listIsEditedPlayedAndDeleted() {
        MainActivity a = launch();
        MyLists.Playlist p = a.lib.lists.create("Mix");
        // "gone" is not a slug on the site, so the list shows 3 songs plus a note about the
        // missing one.
        for (String s : new String[]{"morning", "gone", "river", "evening"}) a.lib.lists.add(p.id, s);
        a.listsChanged();
        tap(screen(), "Playlists");
        assertNotNull(find(screen(), "3 songs"));
        tap(screen(), "Mix");
        assertNotNull(find(screen(), "1 song is no longer on the site"));
        tap(screen(), "Rename");
        answer("Best", DialogInterface.BUTTON_POSITIVE);
        assertNotNull(find(screen(), "Best"));
        tap(screen(), "Move down");
        // The first Move down belongs to Morning Light. It moves one step down among the visible
        // songs, past River Song, and the hidden "gone" entry is passed over too.
        assertEquals(Arrays.asList("gone", "river", "morning", "evening"), p.slugs);
        tap(screen(), "Remove from the playlist");
        // The first Remove now belongs to River Song, the first visible entry. The hidden slug
        // stays in place.
        assertEquals(Arrays.asList("gone", "morning", "evening"), p.slugs);
        tap(screen(), "Play");
        Host.waitFor(() -> "morning".equals(a.currentSlug()));
        // Play starts from the first playable song with shuffle off, while Shuffle below turns it
        // on.
        assertFalse(a.player.getShuffleModeEnabled());
        tap(screen(), "Playlists");
        tap(screen(), "Best");
        tap(screen(), "Shuffle");
        Host.waitFor(() -> a.player.getShuffleModeEnabled());
        tap(screen(), "Playlists");
        tap(screen(), "Best");
        tap(screen(), "Delete");
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.lib.lists.playlists().isEmpty());
        assertNotNull(find(screen(), "No playlists yet."));
    }

    @Test
    public void listsSurviveARestartAndTravelByFile() throws Exception {
        MainActivity a = launch();
        a.lib.lists.setFav("river", true);
        a.lib.lists.add(a.lib.lists.create("Mix").id, "morning");
        a.listsChanged();
        close();
        MainActivity b = launch();
        assertTrue(b.lib.lists.isFav("river"));
        assertEquals("Mix", b.lib.lists.playlists().get(0).name);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lists.json");
        tap(screen(), "Settings");
        tap(screen(), "Export lists");
        choose(f);
        assertEquals("Lists exported.", toast());
        // The stored lists are replaced with empty ones, so everything after the relaunch comes
        // from the import.
        Store.saveLists(b, new MyLists());
        close();
        MainActivity c = launch();
        c.lib.lists.setFav("evening", true);
        tap(screen(), "Settings");
        tap(screen(), "Import lists");
        choose(f);
        // The import adds to what is already there: the local favourite "evening" stays, and only
        // entries not yet present are counted.
        assertEquals("Imported 3 new entries.", toast());
        assertTrue(c.lib.lists.isFav("river") && c.lib.lists.isFav("evening"));
        assertNotNull(find(screen(), "2 favourites, 1 playlists"));
        tap(screen(), "Import lists");
        choose(f);
        assertEquals("Nothing new to import.", toast());
        // A truncated JSON file makes the import fail with a toast instead of changing the lists.
        Files.write(f.toPath(), "{\"favourites\": [".getBytes());
        tap(screen(), "Import lists");
        choose(f);
        assertEquals("This file cannot be read as lists.", toast());
    }

    @Test
    public void myListsRules() throws Exception {
        MyLists m = new MyLists();
        // A name of only whitespace gives null instead of a playlist.
        assertNull(m.create(" \t "));
        // Names are trimmed and their inner whitespace collapsed, so this becomes "Late night".
        MyLists.Playlist p = m.create("  Late   night ");
        assertEquals("Late night", p.name);
        assertNull(m.create("LATE NIGHT"));
        MyLists.Playlist q = m.create("Other");
        // Renaming fails for a name another list already has in any case, for an empty name and
        // for an unknown id. Changing only the case of the list's own name works.
        assertFalse(m.rename(q.id, "late night"));
        assertFalse(m.rename(q.id, ""));
        assertFalse(m.rename("nope", "Fine"));
        assertTrue(m.rename(p.id, "Late Night"));
        for (String s : new String[]{"a", "x", "b"}) m.add(p.id, s);
        // A slug already in the list is not added twice, leaving a, x, b.
        m.add(p.id, "a");
        // move(id, index, by) shifts one entry: the entry at 2 moves up two places, giving b, a,
        // x.
        m.move(p.id, 2, -2);
        assertEquals(Arrays.asList("b", "a", "x"), p.slugs);
        // A target past the end, or a start index outside the list, leaves the order unchanged.
        m.move(p.id, 0, 3);
        m.move(p.id, 5, -1);
        assertEquals(Arrays.asList("b", "a", "x"), p.slugs);
        Track a = new Track(), b = new Track();
        a.slug = "a";
        b.slug = "b";
        // resolve keeps the order of the slugs and drops those with no track, here "x".
        assertEquals(Arrays.asList(b, a), MyLists.resolve(p.slugs, Arrays.asList(a, b)));
        m.setFav("b", true);
        assertEquals(Collections.singletonList(b), m.favTracks(Arrays.asList(a, b)));
        MyLists back = MyLists.fromJson(m.toJson());
        assertEquals(m.toJson(), back.toJson());
        // Merging a copy of the same lists adds nothing and returns 0.
        assertEquals(0, m.addAll(back));
        assertThrows(MyLists.BadFile.class, () -> MyLists.fromJson("not json"));
        // Text that is not JSON, and JSON with only a favourites array, are both rejected with
        // BadFile.
        assertThrows(MyLists.BadFile.class, () -> MyLists.fromJson("{\"favourites\": []}"));
    }
}
