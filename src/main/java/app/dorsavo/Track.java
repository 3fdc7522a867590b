package app.dorsavo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** One song. */
public final class Track {
    public String slug = "", group = "", title = "", artist = "", year = "";
    public String made = "", about = "", description = "";
    public String wordsBy = "", lyrics = "";
    /** Set when the page marks the song hidden. */
    public boolean hidden;
    /** The address in use for the chosen source. */
    public String audio = "", cover = "";
    public final Map<String, String[]> alt = new LinkedHashMap<>();
    /** The page's default addresses, used where a source has none. */
    public String mainAudio = "", mainCover = "";
    public final List<Integer> rel = new ArrayList<>();
    public final List<String[]> credits = new ArrayList<>();
    public final List<String[]> released = new ArrayList<>();

    private String blob;

    /** Point the song at the chosen source, falling back to the default for any address it lacks. */
    public void use(String sourceId) {
        // A song built without default addresses keeps its current ones as the default, so later
        // switches can still fall back to them.
        if (mainAudio.isEmpty()) mainAudio = audio;
        if (mainCover.isEmpty()) mainCover = cover;
        String[] pick = alt.get(sourceId);
        // A source entry whose address is empty counts as missing.
        audio = (pick != null && !pick[0].isEmpty()) ? pick[0] : mainAudio;
        cover = (pick != null && !pick[1].isEmpty()) ? pick[1] : mainCover;
    }

    /**
     * Every address this song could play from, in the order it would be tried: the
     * one chosen, then the default, then the rest. Duplicates are dropped.
     */
    public List<String> audioChoices() {
        List<String> out = new ArrayList<>();
        if (!audio.isEmpty()) out.add(audio);
        // If the chosen address equals the default, it is listed once, and the original order is
        // kept.
        if (!mainAudio.isEmpty() && !out.contains(mainAudio)) out.add(mainAudio);
        for (String[] a : alt.values()) {
            if (!a[0].isEmpty() && !out.contains(a[0])) out.add(a[0]);
        }
        return out;
    }

    /** The first address not yet tried, or "" when every one has been. */
    public String nextAudio(Set<String> tried) {
        for (String a : audioChoices()) if (!tried.contains(a)) return a;
        return "";
    }

    /** What a download of this song is kept under: the default address, whatever is playing. */
    public String fileKey() { return mainAudio.isEmpty() ? audio : mainAudio; }

    /** The credits, with the lyricist first. */
    public List<String[]> creditLines() {
        List<String[]> out = new ArrayList<>();
        if (!wordsBy.isEmpty()) out.add(new String[]{"Words", wordsBy});
        out.addAll(credits);
        return out;
    }

    /** One release entry as a line: medium, title, when it came out. */
    public static String releaseText(String[] r) {
        String s = r[0];
        if (!r[1].isEmpty()) s += (s.isEmpty() ? "" : " — ") + r[1];
        if (!r[2].isEmpty()) s += " (" + r[2] + ")";
        return s;
    }

    /** The line shown under the title: artist, year, a single credit, description. */
    public String subtitle() {
        List<String> bits = new ArrayList<>();
        if (!artist.isEmpty()) bits.add(artist);
        if (!year.isEmpty()) bits.add(year);
        List<String[]> cr = creditLines();
        // A credit is shown only when there is exactly one. With a blank role, only the name
        // shows.
        if (cr.size() == 1) bits.add(cr.get(0)[0].isEmpty() ? cr.get(0)[1] : cr.get(0)[0] + ": " + cr.get(0)[1]);
        if (!description.isEmpty()) bits.add(description);
        StringBuilder sb = new StringBuilder();
        for (String b : bits) sb.append(sb.length() > 0 ? " · " : "").append(b);
        return sb.toString();
    }

    /** True when the info page has something in it to open the page for. */
    public boolean hasInfo() {
        return !(made.isEmpty() && about.isEmpty() && released.isEmpty()
                && rel.isEmpty() && creditLines().isEmpty());
    }

    /** Lower-cased text that search matches against, built once. */
    public String searchText() {
        // The text is built once, so any field changed after the first call is not searched.
        if (blob == null) {
            StringBuilder b = new StringBuilder();
            b.append(title).append(' ').append(artist).append(' ').append(year).append(' ')
             .append(made).append(' ').append(about).append(' ').append(description).append(' ')
             .append(group).append(' ');
            for (String[] r : released) b.append(releaseText(r)).append(' ');
            for (String[] c : creditLines()) b.append(c[0]).append(' ').append(c[1]).append(' ');
            b.append(lyrics);
            // Locale.ROOT keeps the lower-casing the same on every device locale, e.g. a Turkish
            // one.
            blob = b.toString().toLowerCase(Locale.ROOT);
        }
        return blob;
    }

    /** The Drive cover asks for a size in the address; ask for the one in hand. */
    public static String coverAt(String u, int px) {
        if (u == null) return "";
        // Every sz=wN is replaced, e.g. "sz=w400" with px 800 becomes "sz=w800".
        if (u.contains("drive.google.com/thumbnail")) return u.replaceAll("sz=w\\d+", "sz=w" + px);
        // Other addresses are left as they are.
        return u;
    }
}
