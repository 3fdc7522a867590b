package app.dorsavo;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.media3.common.Player;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Everything that must survive closing the app, kept in one place. */
public final class Store {
    private static final String PREFS = "dorsavo";
    private static final String PAGE_FILE = "page.html";

    private Store() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The built-in site address, taken from Cfg. */
    public static String defaultSiteUrl() { return Cfg.site(); }

    /**
     * The site address the app uses: the typed one when there is one, otherwise
     * the default site when that is allowed, otherwise "".
     */
    public static String siteUrl(Context c) {
        String typed = typedSiteUrl(c);
        if (!typed.isEmpty()) return typed;
        // With no typed address and the default turned off, the result is "", so nothing is
        // loaded.
        return useDefaultSite(c) ? defaultSiteUrl() : "";
    }

    /** What the box holds, and nothing more: this is what gets edited and shown. */
    public static String typedSiteUrl(Context c) {
        return prefs(c).getString("site_url", "");
    }
    public static void setSiteUrl(Context c, String v) {
        // The value is trimmed before it is stored. A null value throws here.
        prefs(c).edit().putString("site_url", v.trim()).apply();
    }

    /**
     * Whether to fall back to the default site when no address is typed. On unless
     * turned off.
     */
    public static boolean useDefaultSite(Context c) {
        return prefs(c).getBoolean("use_default_site", true);
    }
    public static void setUseDefaultSite(Context c, boolean v) {
        prefs(c).edit().putBoolean("use_default_site", v).apply();
    }

    public static String screen(Context c) {
        return prefs(c).getString("screen", "auto");
    }
    public static void setScreen(Context c, String v) {
        prefs(c).edit().putString("screen", v).apply();
    }

    public static String source(Context c) {
        return prefs(c).getString("source", "main");
    }
    public static void setSource(Context c, String v) {
        prefs(c).edit().putString("source", v).apply();
    }

    public static boolean shuffle(Context c) {
        return prefs(c).getBoolean("shuffle", false);
    }
    public static void setShuffle(Context c, boolean v) {
        prefs(c).edit().putBoolean("shuffle", v).apply();
    }

    public static int repeat(Context c) {
        return prefs(c).getInt("repeat", Player.REPEAT_MODE_ALL);
    }
    public static void setRepeat(Context c, int v) {
        prefs(c).edit().putInt("repeat", v).apply();
    }

    public static String lastSlug(Context c) {
        return prefs(c).getString("last_slug", "");
    }
    public static long lastPos(Context c) {
        return prefs(c).getLong("last_pos", 0);
    }
    public static void setLast(Context c, String slug, long posMs) {
        // A negative position is stored as 0.
        prefs(c).edit().putString("last_slug", slug).putLong("last_pos", Math.max(0, posMs)).apply();
    }

    /**
     * The hand-made lists. Text that cannot be read is set aside under another key
     * and an empty set of lists is returned.
     */
    public static MyLists loadLists(Context c) {
        String text = prefs(c).getString("my_lists", "");
        // An empty entry gives empty lists without any parse.
        if (text.isEmpty()) return new MyLists();
        try {
            return MyLists.fromJson(text);
        } catch (MyLists.BadFile e) {
            // Save the unreadable text under another name so it can be looked at,
            // then start clean.
            prefs(c).edit().putString("my_lists_unreadable", text).apply();
            return new MyLists();
        }
    }

    public static void saveLists(Context c, MyLists lists) {
        prefs(c).edit().putString("my_lists", lists.toJson()).apply();
    }

    /** Where the saved page came from. */
    public static String origin(Context c) { return prefs(c).getString("origin", ""); }
    public static long fetchedAt(Context c) { return prefs(c).getLong("fetched_at", 0); }

    /**
     * Only the fetched copy counts here; the built-in page does not.
     */
    public static boolean hasSavedPage(Context c) { return new File(c.getFilesDir(), PAGE_FILE).isFile(); }

    /** The saved page, or the built-in one when nothing has been fetched yet. */
    public static String loadPage(Context c) throws IOException {
        File f = new File(c.getFilesDir(), PAGE_FILE);
        if (f.isFile()) return readAll(new FileInputStream(f));
        return readAll(c.getAssets().open("snapshot.html"));
    }

    public static String loadBuiltIn(Context c) throws IOException {
        return readAll(c.getAssets().open("snapshot.html"));
    }

    public static void savePage(Context c, String html, String origin) throws IOException {
        // Writing to a temp file first means a failed write leaves the old page in place. Between
        // the delete and the rename there is no saved page, and loadPage then falls back to the
        // built-in one.
        File tmp = new File(c.getFilesDir(), PAGE_FILE + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(html.getBytes(StandardCharsets.UTF_8));
        }
        File dest = new File(c.getFilesDir(), PAGE_FILE);
        if (dest.exists() && !dest.delete()) throw new IOException("Cannot replace the saved page");
        if (!tmp.renameTo(dest)) throw new IOException("Cannot save the page");
        // The origin and time are recorded only after the file is in place.
        prefs(c).edit().putString("origin", origin).putLong("fetched_at", System.currentTimeMillis()).apply();
    }

    public static void forgetPage(Context c) {
        new File(c.getFilesDir(), PAGE_FILE).delete();
        prefs(c).edit().remove("origin").remove("fetched_at").apply();
    }

    private static File pagesDir(Context c) {
        File d = new File(c.getFilesDir(), "pages");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /**
     * A side page of the site, by its file name. The saved copy is read before the
     * built-in one; null when the name is not a plain file name or nothing is found.
     */
    public static String loadSitePage(Context c, String file) {
        // Only letters, figures, dot, underscore and hyphen are accepted, so a name with a slash
        // is refused.
        if (!file.matches("[A-Za-z0-9._-]+")) return null;
        try {
            File f = new File(pagesDir(c), file);
            if (f.isFile()) return readAll(new FileInputStream(f));
            return readAll(c.getAssets().open("pages/" + file));
        } catch (IOException absent) {
            return null;
        }
    }

    public static void saveSitePage(Context c, String file, String html) throws IOException {
        // A refused name returns quietly and writes nothing.
        if (!file.matches("[A-Za-z0-9._-]+")) return;
        try (FileOutputStream out = new FileOutputStream(new File(pagesDir(c), file))) {
            out.write(html.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Delete every saved side page. */
    public static void forgetSitePages(Context c) {
        File[] files = pagesDir(c).listFiles();
        // listFiles gives null when the folder cannot be listed.
        if (files == null) return;
        for (File f : files) f.delete();
    }

    static String readAll(InputStream in) throws IOException {
        // The stream passed in is closed here, whether the read succeeds or fails.
        try (InputStream src = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16384]; int n;
            while ((n = src.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
