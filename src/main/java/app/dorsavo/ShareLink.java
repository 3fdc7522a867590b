package app.dorsavo;

import java.nio.charset.StandardCharsets;

/**
 * Builds the link shared for a song: the site address with the song named in the
 * fragment.
 */
public final class ShareLink {
    private ShareLink() {}

    /**
     * The site address with the song named in the fragment, or "" when there is no
     * site address or no song.
     *
     * A query string and a fragment are cut away first. An address with no path
     * gets a trailing slash before the fragment is added.
     */
    public static String link(String siteUrl, String slug) {
        // A null address or a missing or empty song name gives "", and message() then sends the
        // title alone.
        if (siteUrl == null || slug == null || slug.isEmpty()) {
            return "";
        }
        String u = siteUrl.trim();
        // Only plain http(s) addresses with a host are accepted.
        if (!u.matches("(?is)^https?://[^/?#\\s]+.*")) {
            return "";
        }
        int hash = u.indexOf('#');
        if (hash >= 0) {
            u = u.substring(0, hash);
        }
        int q = u.indexOf('?');
        if (q >= 0) {
            u = u.substring(0, q);
        }
        if (!u.matches("(?is)^https?://[^/]+/.*")) {
            u = u + "/";
        }
        return u + "#" + fragment(slug);
    }

    /**
     * The song name as a fragment.
     *
     * A name made of ordinary letters, figures and the marks . _ ~ - goes out bare.
     * Anything else is percent-encoded as UTF-8.
     */
    public static String fragment(String slug) {
        if (slug.matches("[A-Za-z0-9._~-]+")) {
            return slug;
        }
        StringBuilder b = new StringBuilder();
        for (byte x : slug.getBytes(StandardCharsets.UTF_8)) {
            // Java bytes are signed. Masking keeps every value in 0..255, so a byte like 0xC3
            // encodes as %C3 and not as FFFFFFC3.
            int c = x & 0xFF;
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || c == '.' || c == '_' || c == '~' || c == '-') {
                b.append((char) c);
            } else {
                // Two upper-case hex digits per byte, e.g. a space gives %20 and "é" gives %C3%A9.
                b.append(String.format("%%%02X", c));
            }
        }
        return b.toString();
    }

    /**
     * What the sharing sheet receives: the song name, then the link underneath.
     * With no link, only the name.
     */
    public static String message(String title, String siteUrl, String slug) {
        String link = link(siteUrl, slug);
        String name = title == null ? "" : title.trim();
        if (link.isEmpty()) {
            return name;
        }
        return name.isEmpty() ? link : name + "\n" + link;
    }
}
