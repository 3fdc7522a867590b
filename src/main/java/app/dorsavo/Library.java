package app.dorsavo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The songs in use (the site page) and the hand-made lists. */
public final class Library {
    public interface Done { void done(String problem, int count); }

    private static final ExecutorService NET = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context c;
    public SiteData site = new SiteData();
    public final MyLists lists;
    /** Runs on the main thread whenever the songs in use change. */
    public Runnable changed;

    public Library(Context context) {
        c = context.getApplicationContext();
        lists = Store.loadLists(c);
        load();
    }

    /** Reads the saved page (or the built-in one) and points the songs at the chosen source. */
    void load() {
        try {
            site = SiteData.parse(Store.loadPage(c), Store.origin(c));
        } catch (SiteData.BadPage | IOException e) {
            try {
                site = SiteData.parse(Store.loadBuiltIn(c), "");
            } catch (SiteData.BadPage | IOException e2) {
                site = new SiteData();
            }
        }
        site.use(Store.source(c));
        if (changed != null) changed.run();
    }

    /** Fetches the site page and its side pages; the callback runs on the main thread. */
    public void refresh(Done done) {
        final String url = Store.siteUrl(c);
        NET.execute(() -> {
            String problem;
            try {
                String html = fetch(url);
                SiteData s = SiteData.parse(html, url);
                Store.savePage(c, html, url);
                for (String file : s.pageFiles()) {
                    try {
                        Store.saveSitePage(c, file, fetch(SiteData.absolute(file, url)));
                    } catch (IOException missing) { /* the page then shows as missing */ }
                }
                problem = "";
            } catch (SiteData.BadPage e) {
                problem = e.getMessage();
            } catch (Exception e) {
                problem = c.getString(R.string.err_network, url);
            }
            final String p = problem;
            MAIN.post(() -> {
                if (p.isEmpty()) load();
                done.done(p, site.tracks.size());
            });
        });
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("User-Agent", "DorsaVo/1.0");
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + conn.getResponseCode());
            return Store.readAll(conn.getInputStream());
        } finally { conn.disconnect(); }
    }

    /** Forgets the fetched page and its side pages and uses the built-in one. */
    public void useBuiltIn() {
        Store.forgetPage(c);
        Store.forgetSitePages(c);
        load();
    }

    public void setSource(String id) {
        Store.setSource(c, id);
        site.use(id);
        if (changed != null) changed.run();
    }

    public Track bySlug(String slug) {
        for (Track t : site.tracks) if (t.slug.equals(slug)) return t;
        return null;
    }
}
