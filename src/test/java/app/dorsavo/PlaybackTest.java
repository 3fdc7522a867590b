package app.dorsavo;

import static org.junit.Assert.*;

import android.view.View;

import androidx.media3.common.Player;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlaybackTest extends Host {
    @Before
    public void load() throws Exception { useSite(); }

    @Test
    public void tapSongPlaysThenPauses() {
        MainActivity a = Host.launch();
        View root = a.getWindow().getDecorView();
        Host.tap(root, "Evening Bells");
        Host.waitFor(() -> a.player.isPlaying());
        assertEquals("evening", a.currentSlug());
        a.togglePlay();
        Host.waitFor(() -> !a.player.isPlaying());
    }

    @Test
    public void failingAddressFallsBack() {
        MainActivity a = Host.launch();
        Host.tap(a.getWindow().getDecorView(), "River Song");
        Host.waitFor(() -> a.player.isPlaying());
        assertEquals(a.getString(R.string.err_other_source), ShadowToast.getTextOfLatestToast());
    }
}
