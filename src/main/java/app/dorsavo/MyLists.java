package app.dorsavo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The hand-made lists: favourites and named playlists, held by song slug. */
public final class MyLists {
    private final Set<String> favs = new LinkedHashSet<>();
    private final List<Playlist> lists = new ArrayList<>();

    public static final class Playlist {
        public final String id;
        public String name;
        /** The songs in list order. */
        public final List<String> slugs = new ArrayList<>();

        Playlist(String id, String name) { this.id = id; this.name = name; }
    }

    /** Thrown when a saved or imported text cannot be read as lists. */
    public static final class BadFile extends Exception {
        public BadFile(String m) { super(m); }
    }

    public boolean isFav(String slug) { return favs.contains(slug); }

    public void setFav(String slug, boolean on) {
        if (on) favs.add(slug); else favs.remove(slug);
    }

    public int favCount() { return favs.size(); }

    /** The favourites among the given tracks, in the tracks' order. */
    public List<Track> favTracks(List<Track> tracks) {
        List<Track> out = new ArrayList<>();
        for (Track t : tracks) if (favs.contains(t.slug)) out.add(t);
        return out;
    }

    public List<Playlist> playlists() { return Collections.unmodifiableList(lists); }

    public Playlist byId(String id) {
        for (Playlist p : lists) if (p.id.equals(id)) return p;
        return null;
    }

    /** A new, empty list, or null when the cleaned name is empty or already used. */
    public Playlist create(String name) {
        String n = cleanName(name);
        if (n.isEmpty() || taken(n, null)) return null;
        int k = lists.size() + 1;
        while (byId("p" + k) != null) k++;
        Playlist p = new Playlist("p" + k, n);
        lists.add(p);
        return p;
    }

    /** False when the list is unknown, or the cleaned name is empty or used by another list. */
    public boolean rename(String id, String name) {
        Playlist p = byId(id);
        String n = cleanName(name);
        if (p == null || n.isEmpty() || taken(n, p)) return false;
        p.name = n;
        return true;
    }

    private boolean taken(String name, Playlist except) {
        for (Playlist p : lists)
            if (p != except && p.name.toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    public void delete(String id) { lists.remove(byId(id)); }

    /** Adds the song at the end of the list, once. */
    public void add(String id, String slug) {
        Playlist p = byId(id);
        if (p != null && !p.slugs.contains(slug)) p.slugs.add(slug);
    }

    public void remove(String id, String slug) {
        Playlist p = byId(id);
        if (p != null) p.slugs.remove(slug);
    }

    /** Moves the slug at position {@code from} to position {@code from + delta}. */
    public void move(String id, int from, int delta) {
        Playlist p = byId(id);
        if (p == null || from < 0 || from >= p.slugs.size()) return;
        int to = from + delta;
        if (to < 0 || to >= p.slugs.size()) return;
        p.slugs.add(to, p.slugs.remove(from));
    }

    /**
     * Adds what the other lists hold and these lack: favourites, new lists, and new
     * songs of lists with the same name. Returns how many things were added.
     */
    public int addAll(MyLists other) {
        int n = 0;
        for (String s : other.favs) if (favs.add(s)) n++;
        for (Playlist o : other.lists) {
            Playlist p = null;
            for (Playlist q : lists) if (q.name.equalsIgnoreCase(o.name)) p = q;
            if (p == null) { p = create(o.name); if (p == null) continue; n++; }
            for (String s : o.slugs) if (!p.slugs.contains(s)) { p.slugs.add(s); n++; }
        }
        return n;
    }

    /** The tracks the slugs still name, in list order. */
    public static List<Track> resolve(List<String> slugs, List<Track> tracks) {
        Map<String, Track> by = new HashMap<>();
        for (Track t : tracks) by.put(t.slug, t);
        List<Track> out = new ArrayList<>();
        for (String s : slugs) if (by.containsKey(s)) out.add(by.get(s));
        return out;
    }

    /** The name trimmed, with runs of white space made one space. */
    public static String cleanName(String name) {
        return name == null ? "" : name.trim().replaceAll("\\s+", " ");
    }

    public String toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("favourites", new JSONArray(favs));
            JSONArray ls = new JSONArray();
            for (Playlist p : lists) {
                ls.put(new JSONObject().put("id", p.id).put("name", p.name)
                        .put("slugs", new JSONArray(p.slugs)));
            }
            o.put("playlists", ls);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MyLists fromJson(String text) throws BadFile {
        MyLists m = new MyLists();
        try {
            JSONObject o = new JSONObject(text);
            JSONArray f = o.getJSONArray("favourites");
            for (int i = 0; i < f.length(); i++) m.favs.add(f.getString(i));
            JSONArray ls = o.getJSONArray("playlists");
            for (int i = 0; i < ls.length(); i++) {
                JSONObject p = ls.getJSONObject(i);
                Playlist pl = new Playlist(p.getString("id"), cleanName(p.getString("name")));
                JSONArray s = p.getJSONArray("slugs");
                for (int k = 0; k < s.length(); k++) pl.slugs.add(s.getString(k));
                m.lists.add(pl);
            }
        } catch (JSONException e) {
            throw new BadFile(e.getMessage());
        }
        return m;
    }
}
