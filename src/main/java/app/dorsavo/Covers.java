package app.dorsavo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sporomslag: nedlasting i bakgrunn med disk- + minne-cache, og et bokstav-placeholder som vises
 * umiddelbart og fyller plassen hvis ingen ekte omslag laster.
 */
public final class Covers {

    /** Av: ingen nedlasting av omslag, bare placeholderen vises. */
    public static boolean enabled = true;

    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    // 24 MB LruCache sized by actual bitmap bytes.
    private static final LruCache<String, Bitmap> MEM =
        new LruCache<String, Bitmap>(24 * 1024 * 1024) {
            @Override protected int sizeOf(String k, Bitmap b) { return b.getByteCount(); }
        };
    private static final LruCache<String, Bitmap> LETTERS = new LruCache<>(40);

    private Covers() {}

    /** Aksentfarge for placeholderen. */
    public static int accent = Color.parseColor("#e8663a");

    /** Vis omslag i {@code view} for {@code url}; manglende/feil url → bokstav-placeholder. */
    public static void show(Context context, final ImageView view, final String url,
                             String title, final int px) {
        final String key = url + "@" + px;
        view.setTag(key);
        Bitmap hit = url.isEmpty() ? null : MEM.get(key);
        if (hit != null) { view.setImageBitmap(hit); return; }
        view.setImageBitmap(placeholder(title, px));
        // Ingen url, eller Av: bare placeholderen.
        if (url.isEmpty() || !enabled) return;

        final Context app = context.getApplicationContext();
        POOL.execute(new Runnable() { public void run() {
            if (!key.equals(view.getTag())) return;
            try {
                File f = fileOf(app, url);
                if (!f.isFile() || f.length() == 0L) download(url, f);
                final Bitmap b = decode(f, px);
                if (b == null) { f.delete(); return; }
                MEM.put(key, b);
                MAIN.post(new Runnable() { public void run() {
                    if (key.equals(view.getTag())) view.setImageBitmap(b);
                }});
            } catch (Exception e) { /* beholder placeholderen */ }
        }});
    }

    /**
     * Synkron variant (ikke en ImageView) med fil-cachen.
     * MÅ kalles utenfor hovedtråden (nettverk). Null ved feil eller timeout.
     */
    public static Bitmap blocking(Context context, String url, int px) {
        try {
            if (url.isEmpty()) return null;
            Context app = context.getApplicationContext();
            File f = fileOf(app, url);
            if (!f.isFile() || f.length() == 0L) download(url, f);
            return decode(f, px);
        } catch (Exception e) { return null; }
    }

    /** Disk-cache-fila for en url. */
    private static File fileOf(Context ctx, String url) {
        File dir = new File(ctx.getCacheDir(), "covers");
        if (!dir.isDirectory()) dir.mkdirs();
        return new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length() + ".img");
    }

    /** Last ned url til {@code dest} via en .tmp → rename. */
    private static void download(String url, File dest) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("User-Agent", "DorsaVo/1.0");
        // Its own .tmp for each download, as two rows may load the same cover at once.
        File tmp = File.createTempFile(dest.getName(), ".tmp", dest.getParentFile());
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + conn.getResponseCode());
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16384]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            if (dest.exists()) dest.delete();
            tmp.renameTo(dest);
        } finally { conn.disconnect(); tmp.delete(); }
    }

    /** Dekod cache-fila {@code f} litt skalert ned mot en målstørrelse {@code px}. */
    private static Bitmap decode(File f, int px) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        int sample = 1;
        while (o.outWidth / (sample * 2) >= px && o.outWidth > 0) sample *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        return BitmapFactory.decodeFile(f.getPath(), o2);
    }

    /** Kvadratisk bokstav-placeholder med aksentfargen. */
    public static Bitmap placeholder(String title, int px) {
        String letter = (title == null || title.trim().isEmpty()) ? "?"
            : title.trim().substring(0, 1).toUpperCase(Locale.getDefault());
        String k = letter + "@" + px + "@" + accent;
        Bitmap b = LETTERS.get(k);
        if (b != null) return b;
        int s = Math.max(16, px);
        b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(accent);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(s * 0.5f);
        c.drawText(letter, s / 2f, s / 2f + s * 0.18f, p);
        LETTERS.put(k, b);
        return b;
    }
}
