package app.dorsavo;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What is read out of a MusicSite page: the song list, the side pages, the
 * sources the page offers, and the look.
 */
public final class SiteData {
    /** Songs left out because they have no audio address. */
    public int skipped;
    /**
     * The accent keeps this value when OPT gives none, because the read below passes the current
     * value as its fallback.
     */
    public String title = "", artist = "", accent = "#e8663a", discoUrl = "";
    public final Map<Integer, String> rels = new LinkedHashMap<>();
    public final List<Track> tracks = new ArrayList<>();
    /** Side pages as {file, name}, in nav order, the song-list page excluded. */
    public final List<String[]> pages = new ArrayList<>();
    /** Which nav link is the song-list page ("index.html" when not found). */
    public String home = "index.html";
    /**
     * The named sources the page lists, excluding the default "main": a list of
     * {id, button label} in list order.
     */
    public final List<String[]> sources = new ArrayList<>();

    /**
     * Point every song at the named source's audio and cover, falling back to its
     * default where that source has none; an id this list does not know falls back
     * to the default throughout.
     */
    public void use(String sourceId) {
        boolean known = false;
        for (String[] c : sources) if (c[0].equals(sourceId)) known = true;
        // An id the list does not know becomes "main", which the list never holds, so every song
        // falls back to its default addresses.
        String id = known ? sourceId : "main";
        for (Track t : tracks) t.use(id);
    }

    /** The button label of a source, or its id when the page gave none. */
    public String sourceName(String id) {
        for (String[] c : sources) if (c[0].equals(id)) return c[1];
        return id;
    }

    /** Thrown, with a message fit to show a person, when there is no list to use. */
    public static final class BadPage extends Exception {
        public BadPage(String m) { super(m); }
    }

    public static SiteData parse(String html, String baseUrl) throws BadPage {
        String listText = valueOf(html, "DATA");
        if (listText == null) {
            throw new BadPage("No song list found - this is not a page made by MusicSite.");
        }
        SiteData s = new SiteData();
        try {
            JSONArray list = new JSONArray(listText);
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                if (o == null) continue;
                Track t = track(o, baseUrl);
                // Hidden is checked first, so a hidden song with no audio is not counted in
                // skipped.
                if (t.hidden || t.audio.isEmpty()) {
                    // Hidden songs are dropped silently; songs without audio are counted.
                    if (!t.hidden) s.skipped++;
                    continue;
                }
                s.tracks.add(t);
            }
            // OPT is parsed inside the same try, so a bad OPT block fails the whole page with
            // BadPage, not just the look.
            String optText = valueOf(html, "OPT");
            if (optText != null) {
                JSONObject opt = new JSONObject(optText);
                s.title = opt.optString("site_title", "");
                s.artist = opt.optString("artist", "");
                s.accent = opt.optString("accent", s.accent);
                s.discoUrl = absolute(opt.optString("discoUrl", ""), baseUrl);
                JSONArray sources = opt.optJSONArray("sources");
                if (sources != null) for (int i = 0; i < sources.length(); i++) {
                    String id = sources.optString(i, "");
                    // Empty ids and "main" are left out, because "main" is the default and gets no
                    // button.
                    if (!id.isEmpty() && !id.equals("main"))
                        s.sources.add(new String[]{id, s.sourceButtonName(html, id)});
                }
                JSONObject rel = opt.optJSONObject("rels");
                if (rel != null) {
                    Iterator<String> it = rel.keys();
                    while (it.hasNext()) {
                        String k = it.next();
                        // Keys that are not whole numbers are skipped, and the other keys are
                        // still read.
                        try { s.rels.put(Integer.parseInt(k), rel.optString(k)); }
                        catch (NumberFormatException ignored) {}
                    }
                }
            }
        } catch (JSONException e) {
            throw new BadPage("The song list could not be read: " + e.getMessage());
        }
        // Side pages and the song-list page come from the site's own navigation.
        s.readNav(html);
        return s;
    }

    /**
     * The label the page's own button carries for a source, or the id when there
     * is none to find. Nested markup is stripped and the words kept.
     */
    private String sourceButtonName(String html, String id) {
        // The id is quoted so that regex characters in it match literally.
        Matcher m = Pattern
                .compile("(?is)<button[^>]*data-s=\"" + Pattern.quote(id)
                        + "\"[^>]*>(.*?)</button>").matcher(html);
        if (!m.find()) return id;
        String name = m.group(1).replaceAll("<[^>]*>", "")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#x27;", "'").replace("&amp;", "&").trim();
        return name.isEmpty() ? id : name;
    }

    /**
     * Read the page's topnav. The link that is "on" is the song-list page itself;
     * every other relative html link beside it is a side page, kept in the order
     * the page lists them.
     */
    private void readNav(String html) {
        Matcher m = Pattern.compile(
                        "(?is)<nav[^>]*class=\"topnav\"[^>]*>(.*?)</nav>").matcher(html);
        if (!m.find()) return;
        // The href may not contain '#', so any link with a fragment is never matched at all.
        Matcher a = Pattern.compile(
                        "(?is)<a\\s+href=\"([^\"#]+)\"([^>]*)>(.*?)</a>")
                .matcher(m.group(1));
        while (a.find()) {
            String file = a.group(1).trim();
            String label = a.group(3).replaceAll("<[^>]*>", "")
                    .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&#x27;", "'").replace("&amp;", "&").trim();
            boolean onThis = a.group(2).contains("class=\"on\"");
            // The "on" link is taken before the file-name check, so home can be any href. When
            // more than one link is on, the last one wins.
            if (onThis) { home = file; continue; }
            // Only plain .html/.htm file names are taken.
            if (!file.matches("(?is)[A-Za-z0-9._-]+\\.html?")) continue;
            pages.add(new String[]{file, label.isEmpty() ? file : label});
        }
    }

    /** The file names of the side pages the page links. */
    public List<String> pageFiles() {
        List<String> out = new ArrayList<>();
        for (String[] p : pages) out.add(p[0]);
        return out;
    }

    private static Track track(JSONObject o, String base) {
        Track t = new Track();
        t.slug = o.optString("slug", "");
        t.group = o.optString("group", "");
        t.title = o.optString("title", "");
        t.artist = o.optString("artist", "");
        t.year = o.optString("year", "");
        t.made = o.optString("made", "");
        t.about = o.optString("about", "");
        t.description = o.optString("description", "");
        t.wordsBy = o.optString("words_by", "");
        t.lyrics = o.optString("lyrics", "");
        t.hidden = o.optBoolean("hidden", false);
        // Relative addresses are resolved against the page they came from.
        t.audio = t.mainAudio = absolute(o.optString("audio", ""), base);
        t.cover = t.mainCover = absolute(o.optString("cover", ""), base);
        JSONObject alt = o.optJSONObject("alt");
        if (alt != null) {
            Iterator<String> it = alt.keys();
            while (it.hasNext()) {
                String sid = it.next();
                JSONObject a = alt.optJSONObject(sid);
                if (a == null) continue;
                String au = absolute(a.optString("audio", ""), base);
                // A source entry with no audio is dropped. Its cover may still be "", and use()
                // then falls back to the default cover.
                if (!au.isEmpty())
                    t.alt.put(sid, new String[]{au, absolute(a.optString("cover", ""), base)});
            }
        }
        // With no slug, the title stands in, so two songs with the same title share a slug.
        if (t.slug.isEmpty()) t.slug = t.title;
        JSONArray rel = o.optJSONArray("rel");
        // optInt gives 0 for an entry that is not a number.
        if (rel != null) for (int k = 0; k < rel.length(); k++) t.rel.add(rel.optInt(k));
        JSONArray cr = o.optJSONArray("credits");
        if (cr != null) for (int i = 0; i < cr.length(); i++) {
            JSONObject c = cr.optJSONObject(i);
            if (c != null) t.credits.add(new String[]{c.optString("role", ""), c.optString("name", "")});
        }
        JSONArray re = o.optJSONArray("released");
        if (re != null) for (int i = 0; i < re.length(); i++) {
            JSONObject r = re.optJSONObject(i);
            if (r != null) t.released.add(new String[]{
                    r.optString("medium", ""), r.optString("title", ""), r.optString("when", "")});
        }
        return t;
    }

    /**
     * An address as an absolute http(s) address.
     *
     * An http(s) address is kept as it is. A relative one is resolved against an
     * http(s) base. Any other scheme, a missing base or a failed resolve gives "".
     */
    public static String absolute(String u, String base) {
        if (u == null || u.trim().isEmpty()) return "";
        String trimmed = u.trim();
        if (trimmed.matches("(?is)^https?://.*")) return trimmed;
        if (base == null || !base.matches("(?is)^https?://.*")) return "";
        // Other schemes, such as mailto: or data:, give "" and are not resolved against the base.
        if (trimmed.matches("(?is)^[a-z][a-z0-9+.-]*:.*")) return "";
        try {
            // URI rejects a raw space, so spaces become %20 first. Any other illegal character
            // throws here and gives "".
            return new URI(base.replace(" ", "%20"))
                    .resolve(trimmed.replace(" ", "%20")).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The JSON array or object bound to `var NAME = ...`, balanced by brackets so a
     * bracket inside a string does not end the match early.
     */
    static String valueOf(String html, String name) {
        Matcher m =
                Pattern.compile("\\bvar\\s+" + name + "\\s*=\\s*").matcher(html);
        if (!m.find()) return null;
        int i = m.end();
        // Only whitespace may sit between '=' and the opening bracket.
        if (i >= html.length() || (html.charAt(i) != '[' && html.charAt(i) != '{')) return null;
        int depth = 0;
        boolean inStr = false;
        for (int k = i; k < html.length(); k++) {
            char c = html.charAt(k);
            if (inStr) {
                // A backslash skips the next character, so \" stays inside the string.
                // Single-quoted strings are not tracked.
                if (c == '\\') k++; else if (c == '"') inStr = false;
            } else if (c == '"') {
                inStr = true;
            } else if (c == '[' || c == '{') {
                depth++;
            } else if (c == ']' || c == '}') {
                // E.g. [{"a":"]"}] comes back whole, because the ] inside quotes is not counted.
                if (--depth == 0) return html.substring(i, k + 1);
            }
        }
        // Brackets that never balance give null, which parse() reports as no song list.
        return null;
    }
}
