package app.dorsavo;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

/** A QR code for a text, encoded by ZXing, drawn black on white. */
final class QrCode {
    /** White modules kept around the code, so scanners find its edge. */
    private static final int QUIET = 4;
    private final BitMatrix modules;

    private QrCode(BitMatrix m) { modules = m; }

    /** Throws IllegalArgumentException when the text cannot be encoded. */
    static QrCode encode(String text) {
        try {
            // Width and height 0 give one pixel a module, with no margin of ZXing's own.
            return new QrCode(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
                    Collections.singletonMap(EncodeHintType.MARGIN, 0)));
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The code with {@code scale} pixels a module and a quiet zone around it. */
    Bitmap toBitmap(int scale) {
        int n = modules.getWidth(), side = (n + 2 * QUIET) * scale;
        int[] px = new int[side * side];
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int mx = x / scale - QUIET, my = y / scale - QUIET;
                boolean dark = mx >= 0 && my >= 0 && mx < n && my < n && modules.get(mx, my);
                px[y * side + x] = dark ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(px, side, side, Bitmap.Config.ARGB_8888);
    }
}
