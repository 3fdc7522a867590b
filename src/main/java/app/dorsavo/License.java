/*
 * Loads the terms text from the app's assets and shows it in a titled text dialog, with an empty
 * body if reading fails.
 */
package app.dorsavo;

import android.app.Activity;

import java.io.IOException;

/** The software terms, shipped as an asset. */
final class License {
    private License() {}

    static void show(Activity a) {
        String text;
        try {
            text = Store.readAll(a.getAssets().open("terms.txt"));
        } catch (IOException e) {
            text = "";
        }
        Dialogs.text(a, a.getString(R.string.terms), text);
    }
}
