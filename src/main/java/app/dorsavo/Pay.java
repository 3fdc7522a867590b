package app.dorsavo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * Donations via Swish and Vipps/MobilePay: the wallet app is opened with the
 * recipient filled in, and the payment itself is confirmed inside that app.
 */
final class Pay {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private Pay() {}

    static final String SWISH_PKG = "se.bankgirot.swish";
    static final String[] VIPPS_PKGS = {"no.dnb.vipps", "dk.danskebank.mobilepay"};

    /** Normalised Swedish mobile number ("46701234567") or "" when unusable. */
    static String swishNumber(String raw) {
        if (raw == null) return "";
        StringBuilder d = new StringBuilder();
        // Every non-digit is dropped, "+" included, so "+46 70-123 45 67" and "0046701234567" both
        // reduce to "46701234567".
        for (int i = 0; i < raw.length(); i++) if (Character.isDigit(raw.charAt(i))) d.append(raw.charAt(i));
        String n = d.toString();
        // "0046..." loses its two leading zeros; a single leading zero becomes the country code,
        // e.g. "0701234567" gives "46701234567".
        if (n.startsWith("0046")) n = n.substring(2);
        else if (n.startsWith("0")) n = "46" + n.substring(1);
        // Only "46" followed by 8 to 10 digits is accepted.
        return n.matches("46\\d{8,10}") ? n : "";
    }

    /** The number from swishNumber with a leading "+", or "". */
    static String vippsNumber(String raw) {
        String n = swishNumber(raw);
        // For example "070 123 45 67" gives "+46701234567".
        return n.isEmpty() ? "" : "+" + n;
    }

    /** Keeps at most 50 letters, digits and simple punctuation characters. */
    static String cleanMessage(String m) {
        if (m == null) return "";
        StringBuilder b = new StringBuilder();
        // The limit counts kept characters and is checked before each append; the trim that
        // follows can shorten the result further.
        for (int i = 0; i < m.length() && b.length() < 50; i++) {
            char c = m.charAt(i);
            if (Character.isLetterOrDigit(c) || (" .,-_!?:()".indexOf(c) >= 0)) b.append(c);
        }
        return b.toString().trim();
    }

    /** The Swish app-link web address for a payment, or "" when the number is unusable. */
    static String swishUrl(String raw, String message) {
        String number = swishNumber(raw);
        if (number.isEmpty()) return "";
        String msg = cleanMessage(message);
        return "https://app.swish.nu/1/p/sw/?sw=" + number
                + (msg.isEmpty() ? "" : "&msg=" + Uri.encode(msg));
    }

    /** Swish's JSON payment scheme, tried when the web address cannot be opened. */
    static String swishDataUrl(String raw, String message) {
        String number = swishNumber(raw);
        if (number.isEmpty()) return "";
        // The message is spliced into the JSON as it is, so backslashes and quotes are removed to
        // keep the string value well formed.
        String msg = cleanMessage(message).replace("\\", "").replace("\"", "");
        String json = "{\"version\":1,\"payee\":{\"value\":\"" + number + "\",\"editable\":false}"
                + (msg.isEmpty() ? "" : ",\"message\":{\"value\":\"" + msg + "\",\"editable\":false}")
                + "}";
        // The whole JSON is encoded so its braces and quotes travel as a single query value.
        return "swish://payment?data=" + Uri.encode(json);
    }

    /** True only when the package is installed and visible to this app. */
    static boolean installed(Context c, String pkg) {
        try {
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    static boolean swishAvailable() { return !swishNumber(Cfg.swishRaw()).isEmpty(); }
    static boolean vippsAvailable() { return !vippsNumber(Cfg.vippsRaw()).isEmpty(); }

    /**
     * Opens Swish with the recipient filled in.
     *
     * @return 0 opened, 1 not installed, 2 could not be opened
     */
    static int openSwish(Activity a, String message) {
        String raw = Cfg.swishRaw();
        String url = swishUrl(raw, message);
        if (url.isEmpty()) return 2; // never open a half-filled or guessed number
        if (!installed(a, SWISH_PKG)) return 1;
        // The app-link form is tried first and the JSON scheme second; both are pinned to the
        // Swish package, so no other app receives the intent.
        for (String target : new String[]{url, swishDataUrl(raw, message)}) {
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)).setPackage(SWISH_PKG));
                return 0;
            } catch (ActivityNotFoundException | SecurityException e) {
                // Try the next form before giving up.
            }
        }
        return 2;
    }

    /**
     * Copies the number to the clipboard and opens the first installed wallet
     * app on its start screen.
     *
     * @return 0 opened, 1 not installed, 2 could not be opened
     */
    static int openVipps(Activity a) {
        String number = vippsNumber(Cfg.vippsRaw());
        if (number.isEmpty()) return 2;
        String pkg = null;
        // VIPPS_PKGS order decides: Vipps is chosen over MobilePay when both are installed.
        for (String p : VIPPS_PKGS) if (installed(a, p)) { pkg = p; break; }
        if (pkg == null) return 1;
        Intent launch = a.getPackageManager().getLaunchIntentForPackage(pkg);
        // Checked before copying, so the clipboard is left alone when there is nothing to open.
        if (launch == null) return 2;
        // The number goes to the clipboard first, because the wallet opens on its start screen and
        // the user pastes it there.
        copySensitive(a, number);
        try {
            a.startActivity(launch);
            return 0;
        } catch (ActivityNotFoundException | SecurityException e) {
            return 2;
        }
    }

    /** Copies text to the clipboard, marked as sensitive on Android 13 and later. */
    private static void copySensitive(Context c, String text) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        // With no clipboard service nothing is copied, but the wallet still opens.
        if (cm == null) return;
        android.content.ClipData clip = android.content.ClipData.newPlainText("", text);
        // EXTRA_IS_SENSITIVE only exists from API 33; older versions get a plain clip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            android.os.PersistableBundle pb = new android.os.PersistableBundle();
            pb.putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(pb);
        }
        cm.setPrimaryClip(clip);
    }
}
