package app.dorsavo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Search and small list helpers. No Android references. */
public final class Query {
    private Query() {}

    /**
     * Search with a lower-cased query: every whitespace-separated word must
     * occur in the track's search text.
     */
    public static List<Track> filter(List<Track> all, String q) {
        // A null or blank query leaves no non-empty words, so every track matches.
        String[] words = q == null ? new String[0] : q.trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<Track> out = new ArrayList<>();
        for (Track t : all) {
            boolean ok = true;
            for (String w : words) {
                if (w.isEmpty()) continue;
                // Matching is by substring, and only the query is lower-cased here; searchText()
                // is compared as it is.
                if (!t.searchText().contains(w)) { ok = false; break; }
            }
            if (ok) out.add(t);
        }
        return out;
    }

    /** True when the tracks do not all share the same group, i.e. grouping adds something. */
    public static boolean hasGroups(List<Track> all) {
        String first = null;
        for (Track t : all) {
            if (first == null) first = t.group;
            else if (!first.equals(t.group)) return true;
        }
        // An empty list or a single track counts as having no groups.
        return false;
    }

    /** Playback position as {@code m:ss} or {@code h:mm:ss}. Negative clamps to 0. */
    public static String clock(long ms) {
        // Milliseconds are truncated: 65,000 gives "1:05" and 3,725,000 gives "1:02:05".
        long s = ms < 0 ? 0 : ms / 1000;
        long h = s / 3600, m = (s / 60) % 60, sec = s % 60;
        return h > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.ROOT, "%d:%02d", m, sec);
    }

    /** True when the loaded engine queue is still exactly the visible order. */
    public static boolean sameQueue(List<String> loaded, List<Track> wanted) {
        // The comparison is order-sensitive and uses slugs only.
        if (loaded.size() != wanted.size()) return false;
        for (int i = 0; i < loaded.size(); i++) {
            if (!loaded.get(i).equals(wanted.get(i).slug)) return false;
        }
        return true;
    }
}
