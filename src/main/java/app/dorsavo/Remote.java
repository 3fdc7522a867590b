package app.dorsavo;

import android.content.ComponentName;
import android.content.Context;

import androidx.core.content.ContextCompat;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

/** Connects to the playback service and returns its player. */
public final class Remote {
    private Remote() {}
    private static ListenableFuture<MediaController> future;

    /** Test hook: a fake player to use instead of the service. null in
     * normal use. */
    public static Player test;

    public interface Ready { void ready(Player p); }

    /**
     * The callback runs on the main thread. It never runs if connecting fails, or if connect or
     * release is called before the connection completes.
     */
    public static void connect(Context c, Ready r) {
        // A test player is handed over at once and no future is kept, so release() then does
        // nothing.
        if (test != null) { r.ready(test); return; }
        Context app = c.getApplicationContext();
        final ListenableFuture<MediaController> f = new MediaController.Builder(app,
                new SessionToken(app, new ComponentName(app, PlaybackService.class)))
                .buildAsync();
        future = f;
        f.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the latest connection attempt hands out its player.
                    if (f == future) r.ready(f.get());
                } catch (Exception e) { /* service not available */ }
            }
        }, ContextCompat.getMainExecutor(app));
    }

    public static void release() {
        // Clearing future also stops a still-pending connection from handing out its player.
        if (future != null) { MediaController.releaseFuture(future); future = null; }
    }
}
