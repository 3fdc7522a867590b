package app.dorsavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.session.MediaSessionService;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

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
    }

    /** Milliseconds the stub site waits before each audio file, to catch a save midway. */
    static volatile int audioDelay;
    private static String site;
    private static ServiceController<PlaybackService> service;

    /** Serves stubs/site from this JVM and returns its page's address. */
    static synchronized String site() throws Exception {
        if (site != null) return site;
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            File f = new File("stubs/site", x.getRequestURI().getPath());
            try (OutputStream out = x.getResponseBody()) {
                if (!f.isFile()) { x.sendResponseHeaders(404, -1); return; }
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
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> a.player != null);
        return a;
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The shown view whose text or description is {@code label}, or null. */
    static View find(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (label.equals(v.getContentDescription() + "")
                || v instanceof TextView && (label.equals(((TextView) v).getText().toString())
                        || label.equals(((TextView) v).getHint() + ""))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Taps the control carrying {@code label}: the view itself, or the nearest clickable parent. */
    static void tap(View root, String label) {
        View v = find(root, label);
        if (v == null) throw new AssertionError("no " + label);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
