/*
 * Saves songs to the app's "offline" folder and removes them again, through the Save button in now
 * playing and the save-all and remove-all controls in Settings. kept() reads that folder directly,
 * so the tests check real files as well as what Offline reports. audioDelay slows the stub site's
 * audio so that the in-progress states can be seen. The last test restarts with the site down to
 * show that a saved copy is what plays.
 */
package app.dorsavo;

import static org.junit.Assert.*;

import android.content.DialogInterface;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Saving songs on the device, through MainActivity, SettingsView and NowPlayingView. */
public class OfflineTest extends Host {
    @Before
    public void load() throws Exception { useSite(); }

    private static String[] kept() {
        // The folder may not exist before anything has been saved; list() then returns null, which
        // is treated as no files.
        String[] f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "offline").list();
        return f == null ? new String[0] : f;
    }

    @Test
    public void oneSongIsSavedFromNowPlayingAndRemoved() {
        launch();
        MainActivity a = paused("Evening Bells");
        // The delay gives the "Saving" state time to be seen before "Saved" replaces it.
        audioDelay = 500;
        tap(screen(), "Save");
        assertEquals("Saving to the device…", toast());
        assertNotNull(find(screen(), "Saving"));
        Host.waitFor(() -> find(screen(), "Saved") != null);
        assertTrue(Offline.has(a, a.lib.bySlug("evening")));
        // Tapping "Saved" removes the copy, and the button turns back to "Save".
        tap(screen(), "Saved");
        assertEquals("Removed from the device.", toast());
        assertFalse(Offline.has(a, a.lib.bySlug("evening")));
        assertNotNull(find(screen(), "Save"));
    }

    @Test
    public void savingAllCanBeStoppedLeavingNoPart() {
        launch();
        audioDelay = 1500;
        tap(screen(), "Settings");
        tap(screen(), "Save all 3 songs");
        Host.waitFor(() -> text(screen()).contains("Saving 1 of 3: Morning Light"));
        // Stopping ends the run at once, so Offline.active() is false and the start button is back
        // straight away.
        tap(screen(), "Stop saving");
        assertFalse(Offline.active());
        assertNotNull(find(screen(), "Save all 3 songs"));
        // The partly written file goes away after the stop, so the wait ends only when the folder
        // is empty and no "Saving" text remains.
        Host.waitFor(() -> kept().length == 0 && !text(screen()).contains("Saving"));
        assertNotNull(find(screen(), "0 songs saved (0 MB)"));
    }

    @Test
    public void failedSongIsToldAndTheRestSaved() {
        MainActivity a = launch();
        tap(screen(), "Settings");
        tap(screen(), "Save all 3 songs");
        Host.waitFor(() -> !Offline.active() && find(screen(), "Save all 3 songs") != null);
        assertEquals(2, Offline.savedCount(a));
        // River Song answers HTTP 404 on the stub site. The other two songs are still saved, and
        // the failure is listed under the count.
        assertTrue(text(screen()).contains("2 songs saved (0 MB)\nCould not save: River Song (HTTP 404)"));
        tap(screen(), "Remove all saved songs");
        // The negative answer to the confirmation keeps both files, and only the positive one
        // deletes them.
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, kept().length);
        tap(screen(), "Remove all saved songs");
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, kept().length);
        assertTrue(text(screen()).contains("0 songs saved (0 MB)"));
    }

    @Test
    public void savedSongPlaysWithTheSiteGone() {
        MainActivity a = launch();
        // Only the third of the site's tracks is saved, without going through the screen.
        Offline.request(a, a.lib.site.tracks.subList(2, 3));
        Host.waitFor(() -> !Offline.active());
        // With the site down after the restart, Evening Bells can only play from its saved file.
        down = true;
        Store.setRepeat(a, 0);
        close();
        MainActivity b = launch();
        tap(screen(), "Evening Bells");
        Host.waitFor(() -> b.player.isPlaying());
    }
}
