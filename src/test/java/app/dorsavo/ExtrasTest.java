/*
 * Checks the settings extras through the real activity, and the payment and QR helpers directly.
 * The UI tests launch MainActivity through Host, tap labelled controls and read the latest dialog,
 * toast or started intent. The Pay tests pin number forms, message cleaning and Swish links, and,
 * with packages installed into Robolectric's package manager, which wallet app opens. Cfg is reset
 * after each test.
 */
package app.dorsavo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Settings' QR code, About, terms, update and help buttons; then Pay's and QrDialog's rules. */
public class ExtrasTest extends Host {
    /**
     * Puts Cfg back to nulls so numbers set in one test don't reach the next.
     */
    @After
    public void unset() { Cfg.setForTest(null, null, null, null, null); }

    /**
     * Native graphics mode makes the bitmap hold real pixels that ZXing can read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrCodeDecodesToTheSiteAddress() throws Exception {
        // The query and fragment show that only scheme, host and path end up in the code.
        Store.setSiteUrl(RuntimeEnvironment.getApplication(), "http://127.0.0.1:8000/index.html?x=1#song");
        launch();
        tap(screen(), "Settings");
        tap(screen(), "Show QR code");
        // The QR image is the first child of the caption's parent.
        ImageView code = (ImageView) ((android.view.ViewGroup) find(dialog(),
                "Scan this to open the site on another device.").getParent()).getChildAt(0);
        Bitmap b = ((BitmapDrawable) code.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        assertEquals("http://127.0.0.1:8000/index.html", new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText());
    }

    @Test
    public void noAddressNoQrCode() {
        launch();
        tap(screen(), "Settings");
        tap(screen(), "Show QR code");
        assertEquals("There is no site address to show.", toast());
        // An empty text cannot be encoded at all.
        assertThrows(IllegalArgumentException.class, () -> QrCode.encode(""));
    }

    @Test
    public void aboutTermsUpdateAndHelp() {
        MainActivity a = launch();
        tap(screen(), "Settings");
        tap(screen(), "About");
        assertTrue(text(dialog()).contains("DorsaVo\n1.7\nThe songs of your favourite site, in your pocket."));
        tap(screen(), "Terms");
        assertTrue(text(dialog()).contains("ZXing core (QR codes)"));
        tap(screen(), "Help");
        assertTrue(text(dialog()).startsWith("Help\nThe main screen lists the site's songs"));
        tap(screen(), "Check for updates · 1.7 (8)");
        // The store-app address is the one started.
        assertEquals(Uri.parse("market://details?id=app.dorsavo"), shadowOf(a).getNextStartedActivity().getData());
    }

    @Test
    public void payNumbersAndMessages() {
        // Spaces and dashes are removed, and +46, 0046 and a leading 0 all become country code 46.
        for (String raw : new String[]{"+46 70-123 45 67", "0046701234567", "0701234567"})
            assertEquals("46701234567", Pay.swishNumber(raw));
        assertEquals("", Pay.swishNumber("070 12"));
        assertEquals("", Pay.swishNumber(null));
        assertEquals("+46701234567", Pay.vippsNumber("070 123 45 67"));
        assertEquals("", Pay.vippsNumber("12"));
        // Emoji and quotes are dropped and the outer spaces trimmed; the space beside the emoji
        // stays, which leaves two.
        assertEquals("Tack  för allt!", Pay.cleanMessage(" Tack \uD83D\uDE00 \"för\" allt! "));
        assertEquals(50, Pay.cleanMessage("a".repeat(60)).length());
        // The message is percent-encoded as UTF-8, with å as %C3%A5 and a space as %20.
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567&msg=Hej%20d%C3%A5", Pay.swishUrl("0701234567", "Hej då"));
        // A message that cleans to nothing leaves msg out.
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567", Pay.swishUrl("0701234567", "\"\""));
        assertEquals("", Pay.swishUrl("1", "x"));
        // The data parameter is JSON with a fixed payee and message, and the trailing backslash is
        // dropped.
        assertEquals("{\"version\":1,\"payee\":{\"value\":\"46701234567\",\"editable\":false},"
                + "\"message\":{\"value\":\"Hi\",\"editable\":false}}",
                Uri.parse(Pay.swishDataUrl("0701234567", "Hi\\")).getQueryParameter("data"));
        assertFalse(Pay.swishAvailable() || Pay.vippsAvailable());
        // The Swish number is valid but the Vipps number "070 123" is too short, so only Swish is
        // available.
        Cfg.setForTest(null, "0701234567", "070 123", null, null);
        assertTrue(Pay.swishAvailable());
        assertFalse(Pay.vippsAvailable());
    }

    private static void install(String pkg, boolean launcher) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        // With launcher false the package is only installed, with no activity that a launch intent
        // could find.
        shadowOf(app.getPackageManager()).installPackage(p);
        if (!launcher) return;
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    private static String clip(Context c) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText().toString() : "";
    }

    /**
     * The expected codes are 2 with no numbers, 1 with numbers but no app, and 0 once an app is
     * opened.
     */
    @Test
    public void walletThatOpens() {
        MainActivity a = launch();
        assertEquals(2, Pay.openSwish(a, "Tack"));
        assertEquals(2, Pay.openVipps(a));
        Cfg.setForTest(null, "0701234567", "0701234567", null, null);
        assertEquals(1, Pay.openSwish(a, "Tack"));
        assertEquals(1, Pay.openVipps(a));
        // Swish opens with its package alone, through an intent that carries swishUrl.
        install(Pay.SWISH_PKG, false);
        assertEquals(0, Pay.openSwish(a, "Tack"));
        Intent swish = shadowOf(a).getNextStartedActivity();
        assertEquals(Pay.SWISH_PKG, swish.getPackage());
        assertEquals(Pay.swishUrl("0701234567", "Tack"), swish.getDataString());
        // The dk.danskebank.mobilepay package without a launcher activity gives 2 and copies
        // nothing.
        install("dk.danskebank.mobilepay", false);
        assertEquals(2, Pay.openVipps(a));
        assertEquals("", clip(a));
        install("dk.danskebank.mobilepay", true);
        assertEquals(0, Pay.openVipps(a));
        assertEquals("dk.danskebank.mobilepay", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        // Opening that app copies the Vipps number to the clipboard.
        assertEquals("+46701234567", clip(a));
        install("no.dnb.vipps", true);
        // With both installed, Vipps is the one launched.
        assertEquals(0, Pay.openVipps(a));
        assertEquals("no.dnb.vipps", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void qrPageAddress() {
        // The address is trimmed and its query and fragment dropped, with case kept.
        assertEquals("HTTPS://Host/a", QrDialog.pageAddress("  HTTPS://Host/a?q=1#f "));
        // Here the # comes first, so everything from it on is cut.
        assertEquals("http://h/", QrDialog.pageAddress("http://h/#x?y"));
        assertEquals("", QrDialog.pageAddress("ftp://h/x"));
        assertEquals("", QrDialog.pageAddress("host.example/x"));
        assertEquals("", QrDialog.pageAddress(null));
    }
}
