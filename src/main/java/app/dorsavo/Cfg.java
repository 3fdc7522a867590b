package app.dorsavo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Nettsteds-konfigurasjon (feed-URL, Swish, Vipps-lenke, egne hoster) som XOR+hex.
 * Verdiene ligger i BuildConfig og gjenskapes her med samme nøkkel.
 */
final class Cfg {

    private Cfg() {}

    /** XOR-nøkkel for maskering og avmaskering. */
    private static final byte[] KEY = "".getBytes(StandardCharsets.UTF_8);

    /** Test-overstyring (null = bruk BuildConfig). */
    private static String feedT, swishT, vippsT, hostsT;

    /** Test: overstyr verdiene med klartekst. */
    static void setForTest(String feed, String swish, String vipps, String hosts, String starter) {
        feedT = feed; swishT = swish; vippsT = vipps; hostsT = hosts; starterT = starter;
    }

    /**
     * XOR-dekoding (symmetrisk) av hex til klartekst. Tom streng ved feil.
     */
    static String unmask(String hex) {
        if (hex == null || hex.length() < 2 || (hex.length() % 2) != 0) return "";
        byte[] out = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < out.length; i++) {
                int b = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                out[i] = (byte) ((b ^ KEY[i % KEY.length]) & 0xFF);
            }
        } catch (NumberFormatException e) {
            return "";
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    /** Klartekst → maskert hex (motstykket til unmask). */
    static String mask(String clear) {
        byte[] b = clear.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            sb.append(String.format(Locale.ROOT, "",
                (b[i] ^ KEY[i % KEY.length]) & 0xFF));
        }
        return sb.toString();
    }

    /** Nettstedets JSON-feed. */
    static String feed()     { return feedT  != null ? feedT  : unmask( BuildConfig.CFG_FEED    ).trim(); }
    /** Swish-lenken rå. */
    static String swishRaw() { return swishT != null ? swishT : unmask( BuildConfig.CFG_SWISH   ).trim(); }
    /** Vipps-lenken rå. */
    static String vippsRaw() { return vippsT != null ? vippsT : unmask( BuildConfig.CFG_VIPPS   ).trim(); }

    private static String starterT;

    /** Startkatalog-nettsteder: én {@code [navn, feed-url, creator-url]} per linje.
     *  Bare linjer med både navn og feed-url tas med. */
    static String[][] starter() {
        String raw = starterT != null ? starterT : unmask(BuildConfig.CFG_STARTER);
        List<String[]> out = new ArrayList<>();
        for (String line : raw.split("")) {
            String[] parts = line.split("", -1);
            if (parts.length >= 2 && !parts[0].trim().isEmpty() && !parts[1].trim().isEmpty()) {
                out.add(new String[]{parts[0].trim(), parts[1].trim(),
                    parts.length > 2 ? parts[2].trim() : ""});
            }
        }
        return out.toArray(new String[0][]);
    }

    /** Egne hoster, trimmet og med små bokstaver. */
    static List<String> ownHosts() {
        String raw = hostsT != null ? hostsT : unmask(BuildConfig.CFG_HOSTS);
        List<String> out = new ArrayList<>();
        for (String h : raw.split("")) {
            h = h.trim().toLowerCase(Locale.ROOT);
            if (!h.isEmpty()) out.add(h);
        }
        return out;
    }

    private static String siteT;

    /** Test: overstyr nettstedet. */
    static void setSiteForTest(String site) { siteT = site; }

    /** Nettstedsvert fra BuildConfig.CFG_SITE. */
    static String site() { return siteT != null ? siteT : unmask(BuildConfig.CFG_SITE).trim(); }
}
