package app.dorsavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.net.Uri;
import android.widget.ImageView;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.session.MediaSessionService;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Test base: the host's part (binding the service), the stub site served on 127.0.0.1, and waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    /** A session id is kept for the whole JVM, so each test's service goes when it ends. */
    @After
    public void close() {
        Remote.release();
        if (service != null) service.destroy();
        service = null;
        audioDelay = 0;
        down = false;
    }

    /** Milliseconds the stub site waits before each audio file, to catch a save midway. */
    static volatile int audioDelay;
    /** The paths the stub site was asked for. */
    static final Set<String> served = ConcurrentHashMap.newKeySet();
    private static String site;
    private static ServiceController<PlaybackService> service;
    static ActivityController<MainActivity> started;
    /** Set, the stub site answers 404 to everything, as if it were gone. */
    static volatile boolean down;

    /** Serves stubs/site from this JVM and returns its page's address. */
    static synchronized String site() throws Exception {
        if (site != null) return site;
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            File f = new File("stubs/site", x.getRequestURI().getPath());
            served.add(x.getRequestURI().getPath());
            try (OutputStream out = x.getResponseBody()) {
                if (down || !f.isFile()) { x.sendResponseHeaders(404, -1); return; }
                byte[] b = Files.readAllBytes(f.toPath());
                x.sendResponseHeaders(200, b.length);
                if (f.getName().endsWith(".wav") && audioDelay > 0) {
                    out.write(b, 0, 20000);
                    out.flush();
                    try { Thread.sleep(audioDelay); } catch (InterruptedException e) { return; }
                    out.write(b, 20000, b.length - 20000);
                } else out.write(b);
            } catch (Exception gone) { /* the client stopped reading */ }
        });
        s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        s.start();
        return site = "http://127.0.0.1:" + s.getAddress().getPort() + "/index.html";
    }

    /** Makes the real PlaybackService bindable, as the system would. */
    static void bind() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(PlaybackService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
    }

    /** Saves the stub site's page as if it had been fetched from it. */
    static void useSite() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Store.setSiteUrl(app, site());
        Store.savePage(app, new String(Files.readAllBytes(new File("stubs/site/index.html").toPath()), "UTF-8"), site());
    }

    static MainActivity launch() {
        bind();
        started = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = started.get();
        waitFor(() -> a.player != null);
        return a;
    }

    /** Taps the song and holds it at its start, so it stays the current one, then opens now playing. */
    static MainActivity paused(String title) {
        MainActivity a = started.get();
        tap(screen(), title);
        a.player.pause();
        // Under the host a song may run to its end before the pause reaches the service.
        for (int i = 0; i < a.lib.site.tracks.size(); i++)
            if (a.lib.site.tracks.get(i).title.equals(title)) a.player.seekTo(i, 0);
        waitFor(() -> a.player.getPlaybackState() == Player.STATE_READY && title.equals(a.currentTrack().title));
        tap(screen(), "Now playing");
        return a;
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The shown views whose text, hint or description is {@code label}. */
    static List<View> all(View v, String label, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (label.equals(v.getContentDescription() + "") || v instanceof TextView
                && (label.equals(((TextView) v).getText() + "") || label.equals(((TextView) v).getHint() + ""))) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), label, out);
        return out;
    }

    static View find(View root, String label) {
        List<View> f = all(root, label, new ArrayList<>());
        return f.isEmpty() ? null : f.get(0);
    }

    /** Taps the control carrying {@code label}: the first whose pressable part is not a whole screen. */
    static void tap(View root, String label) {
        for (View v : all(root, label, new ArrayList<>())) {
            while (v != null && !v.isClickable()) v = (View) v.getParent();
            if (v == null || v instanceof SettingsView || v instanceof PlaylistsView || v instanceof NowPlayingView) continue;
            v.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        throw new AssertionError("no " + label);
    }

    /** The shown image made from the drawable {@code res}, or null. */
    static ImageView icon(View v, int res) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == res) return (ImageView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView f = icon(((ViewGroup) v).getChildAt(i), res);
                if (f != null) return f;
            }
        return null;
    }

    static void tapIcon(View root, int res) {
        ImageView v = icon(root, res);
        if (v == null) throw new AssertionError("no icon " + res);
        View c = v;
        while (!c.isClickable()) c = (View) c.getParent();
        c.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every shown text under {@code v}, a line each. */
    static String text(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += text(((ViewGroup) v).getChildAt(i));
        return s;
    }

    static View screen() { return started.get().getWindow().getDecorView(); }

    static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Answers the latest dialog's button, after typing {@code text} into its field when given. */
    static void answer(String text, int button) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) all(d.getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(R.string.pl_name_hint), new ArrayList<>())
                .forEach(v -> ((TextView) v).setText(text));
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands a chosen document back to the activity, as the picker would. */
    static void choose(File f) {
        Uri uri = Uri.fromFile(f);
        ShadowContentResolver files = shadowOf(started.get().getContentResolver());
        files.registerInputStreamSupplier(uri, () -> {
            try { return new FileInputStream(f); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        files.registerOutputStreamSupplier(uri, () -> {
            try { return new FileOutputStream(f); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        shadowOf(started.get()).receiveResult(shadowOf(started.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
