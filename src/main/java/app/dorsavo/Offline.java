/*
 * Downloads songs into a private "offline" folder, one at a time on a single worker thread.
 * request fills a queue guarded by the class lock and starts run when idle; run polls each song
 * and calls save, which streams it to a .tmp file and then renames it into place. cancelAll
 * empties the queue and raises generation, which save checks so it drops the song in flight.
 * Progress is kept in volatile fields, and changed posts listener to the main thread.
 */
package app.dorsavo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Songs saved on the device, one at a time in the background. */
final class Offline {
    private Offline() {}

    /**
     * A single thread makes a run started right after cancelAll wait behind the old one instead of
     * downloading alongside it.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ArrayDeque<Track> QUEUE = new ArrayDeque<>();
    /** Raised by cancelAll, so the song being saved stops. */
    private static volatile int generation;

    /** Slug of the song being saved, "" when none. */
    static volatile String current = "";
    static volatile long currentDone, currentTotal;
    static volatile int doneCount, totalCount;
    /** Why the last song that failed did so, "" when none failed in this run. */
    static volatile String lastError = "";
    /** Runs on the main thread whenever the progress changes. */
    static Runnable listener;

    private static File dir(Context c) {
        File d = new File(c.getApplicationContext().getFilesDir(), "offline");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /** Where a song is kept: named after its default address, whatever source plays. */
    static File file(Context c, Track t) {
        String key = t.fileKey();
        // The name is the key's hash as unsigned hex plus the key's length, so a hash of -1 and a
        // 40-character key give ffffffff_40.audio.
        return new File(dir(c), Integer.toHexString(key.hashCode()) + "_" + key.length() + ".audio");
    }

    static boolean has(Context c, Track t) { return file(c, t).isFile(); }

    static synchronized boolean queued(Track t) {
        if (t.slug.equals(current)) return true;
        for (Track q : QUEUE) if (q.slug.equals(t.slug)) return true;
        return false;
    }

    static synchronized boolean active() { return !current.isEmpty() || !QUEUE.isEmpty(); }

    /** Queues the songs that are neither saved nor queued, and starts saving. */
    static synchronized void request(Context context, List<Track> tracks) {
        Context c = context.getApplicationContext();
        // Counts restart only from idle, and a request during a run adds to the totals: 3 queued,
        // then 2 more, gives totalCount 5.
        if (!active()) { doneCount = 0; totalCount = 0; lastError = ""; }
        // Read before the loop, because once songs are added active() would be true.
        boolean start = !active();
        for (Track t : tracks) {
            if (has(c, t) || queued(t)) continue;
            QUEUE.add(t);
            totalCount++;
        }
        if (start && !QUEUE.isEmpty()) {
            current = QUEUE.peek().slug;
            WORKER.execute(() -> run(c));
        }
        changed();
    }

    /** Empties the queue and stops the song being saved, leaving no partial file. */
    static synchronized void cancelAll() {
        QUEUE.clear();
        // The save in flight sees the new generation at its next read and returns, and save's
        // finally deletes its .tmp file.
        generation++;
        current = "";
        changed();
    }

    private static void run(Context c) {
        while (true) {
            Track t;
            int gen;
            synchronized (Offline.class) {
                t = QUEUE.poll();
                if (t == null) { current = ""; changed(); return; }
                current = t.slug;
                currentDone = 0;
                currentTotal = 0;
                // Taken in the same locked block as the poll, so cancelAll either emptied the
                // queue first or changes generation afterwards.
                gen = generation;
            }
            changed();
            try {
                save(c, t, gen);
            } catch (IOException e) {
                if (gen == generation) lastError = t.title + " (" + e.getMessage() + ")";
            }
            synchronized (Offline.class) {
                // Failed songs count too; a cancelled one does not.
                if (gen == generation) doneCount++;
            }
        }
    }

    private static void save(Context c, Track t, int gen) throws IOException {
        File dest = file(c, t);
        File tmp = new File(dest.getPath() + ".tmp");
        HttpURLConnection conn = (HttpURLConnection) new URL(t.fileKey()).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("User-Agent", "DorsaVo/1.0");
        try {
            // A 404 ends up in lastError as "title (HTTP 404)".
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + conn.getResponseCode());
            currentTotal = conn.getContentLengthLong();
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16384]; int n;
                long shown = 0;
                while ((n = in.read(buf)) > 0) {
                    if (gen != generation) return;
                    out.write(buf, 0, n);
                    currentDone += n;
                    // Posts at most once every 256 KiB, which is about every 16 reads of 16384
                    // bytes.
                    if (currentDone - shown >= 256 * 1024) { shown = currentDone; changed(); }
                }
            }
            if (gen != generation) return;
            // The old file is removed first because renameTo onto an existing file behaves
            // differently across platforms.
            if (dest.exists()) dest.delete();
            if (!tmp.renameTo(dest)) throw new IOException("cannot keep the file");
        } finally { conn.disconnect(); tmp.delete(); }
    }

    private static void changed() {
        // listener is read when the post runs, so clearing it also silences posts that are already
        // waiting.
        MAIN.post(() -> { if (listener != null) listener.run(); });
    }

    private static File[] saved(Context c) {
        // The filter leaves out .tmp files, and listFiles gives null when the folder cannot be
        // read.
        File[] f = dir(c).listFiles((d, name) -> name.endsWith(".audio"));
        return f == null ? new File[0] : f;
    }

    static int savedCount(Context c) { return saved(c).length; }

    static long savedBytes(Context c) {
        long n = 0;
        for (File f : saved(c)) n += f.length();
        return n;
    }

    static void remove(Context c, Track t) { file(c, t).delete(); }

    static void removeAll(Context c) {
        for (File f : saved(c)) f.delete();
    }
}
