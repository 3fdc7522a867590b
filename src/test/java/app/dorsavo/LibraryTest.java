/*
 * Drives site loading end to end against the stub site that Host serves. Each test launches
 * MainActivity, types an address or picks a page file in settings, and checks the toast, the
 * source line, the song list and what Store keeps across a relaunch. updated is the shared path:
 * it fetches an address and waits for the settings screen to settle.
 */
package app.dorsavo;

import static org.junit.Assert.*;

import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

/** Loading the site page, through MainActivity and SettingsView, against the stub site. */
public class LibraryTest extends Host {
    /**
     * Returns with settings still open, once a view labelled "Update now" can be found again after
     * the tap.
     */
    private MainActivity updated(String address) {
        MainActivity a = launch();
        tap(screen(), "Settings");
        ((TextView) find(screen(), "Site address (https://…)")).setText(address);
        tap(screen(), "Update now");
        Host.waitFor(() -> find(screen(), "Update now") != null);
        return a;
    }

    /**
     * The expected time text is Store.fetchedAt formatted as a medium date and a short time in the
     * default locale.
     */
    private static String when(MainActivity a) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())
                .format(new Date(Store.fetchedAt(a)));
    }

    @Test
    public void updateFromTheSiteShowsSongsCoversAndSidePage() throws Exception {
        MainActivity a = updated(site());
        assertEquals("3 songs loaded.", toast());
        // The source line is built from src_url with the address, that time and 3 songs.
        assertNotNull(find(screen(), a.getString(R.string.src_url, site(), when(a), 3)));
        tapIcon(screen(), R.drawable.ic_back_arrow);
        assertNotNull(find(screen(), "Morning Light"));
        // Cover images are fetched from the stub site, as the served paths record.
        Host.waitFor(() -> served.contains("/covers/morning.png") && served.contains("/covers/evening.png"));
        tap(screen(), "About us");
        // The dialog's full text serves as the failure message.
        assertNotNull(text(dialog()), find(dialog(), "About us\nThe Stub Band plays short tones for testing."));
        // close ends this activity's service; the relaunch then shows the page and side page that
        // Store kept.
        close();
        launch();
        assertNotNull(find(screen(), "3 songs"));
        tap(screen(), "About us");
        assertTrue(text(dialog()).contains("The Stub Band plays short tones for testing."));
    }

    @Test
    public void failedUpdatesKeepTheSongsInUse() throws Exception {
        // An empty address is refused before any fetch.
        MainActivity a = updated(site());
        ((TextView) find(screen(), "Site address (https://…)")).setText("");
        tap(screen(), "Update now");
        assertEquals("Type the site's address first.", toast());
        // Nothing listens on port 1, so this fails as a network error.
        String nobody = "http://127.0.0.1:1/index.html";
        ((TextView) find(screen(), "Site address (https://…)")).setText(nobody);
        tap(screen(), "Update now");
        Host.waitFor(() -> find(screen(), "Update now") != null);
        assertEquals(a.getString(R.string.err_network, nobody), toast());
        ((TextView) find(screen(), "Site address (https://…)")).setText(site().replace("index", "about"));
        tap(screen(), "Update now");
        Host.waitFor(() -> find(screen(), "Update now") != null);
        assertEquals("No song list found - this is not a page made by MusicSite.", toast());
        // Each failure leaves the 3 songs already loaded.
        assertEquals(3, a.lib.site.tracks.size());
        assertNotNull(find(screen(), "3 songs"));
    }

    @Test
    public void builtInPageForgetsTheSite() throws Exception {
        MainActivity a = updated(site());
        tap(screen(), "Use the built-in list");
        assertEquals("0 songs loaded.", toast());
        assertNotNull(find(screen(), "Built-in list: 0 songs"));
        assertNotNull(find(screen(), "0 songs"));
        // Switching to the built-in list also drops the stored side page.
        assertNull(Store.loadSitePage(a, "about.html"));
    }

    @Test
    public void pageFileOpensOrIsRefused() throws Exception {
        MainActivity a = launch();
        String base = site().replace("index.html", "");
        File page = new File(a.getCacheDir(), "saved.html");
        // Relative "audio/ paths are made absolute on the stub site, so the songs in the file
        // point at it.
        Files.write(page.toPath(), new String(Files.readAllBytes(new File("stubs/site/index.html").toPath()), "UTF-8")
                .replace("\"audio/", "\"" + base + "audio/").getBytes("UTF-8"));
        tap(screen(), "Settings");
        tap(screen(), "Open a page file");
        // choose hands the file back as the picker's result.
        choose(page);
        assertEquals("3 songs loaded.", toast());
        assertNotNull(find(screen(), a.getString(R.string.src_file, when(a), 3)));
        tap(screen(), "Open a page file");
        choose(new File("stubs/site/about.html"));
        assertEquals("No song list found - this is not a page made by MusicSite.", toast());
        assertEquals(3, a.lib.site.tracks.size());
    }

    @Test
    public void extraSourceIsChosenAndKept() throws Exception {
        MainActivity a = updated(site());
        // Morning switches to its acoustic take, while evening keeps its original audio.
        tap(screen(), "Acoustic takes");
        assertTrue(a.lib.bySlug("morning").audio.endsWith("/audio/morning-acoustic.wav"));
        assertTrue(a.lib.bySlug("evening").audio.endsWith("/audio/evening.wav"));
        tapIcon(screen(), R.drawable.ic_back_arrow);
        tap(screen(), "River Song");
        Host.waitFor(() -> a.player.isPlaying());
        // Playing under the extra source shows no err_other_source toast.
        assertNotEquals(a.getString(R.string.err_other_source), toast());
        close();
        MainActivity b = launch();
        // The chosen source survives a relaunch, and Original restores the default audio.
        assertTrue(b.lib.bySlug("morning").audio.endsWith("/audio/morning-acoustic.wav"));
        tap(screen(), "Settings");
        tap(screen(), "Original");
        assertTrue(b.lib.bySlug("morning").audio.endsWith("/audio/morning.wav"));
    }
}
