package app.dorsavo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Which version runs, and this app's page in the app store, where a newer one would be. */
final class UpdateCheck {
    private UpdateCheck() {}

    static String versionLine(Activity a) {
        return BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
    }

    static String label(Activity a) { return a.getString(R.string.check_update); }

    /** Opens the store page: the store app first, then its web address. */
    static void status(Activity a) {
        String id = a.getPackageName();
        for (String u : new String[]{"market://details?id=" + id,
                "https://play.google.com/store/apps/details?id=" + id}) {
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
                return;
            } catch (ActivityNotFoundException e) {
                // Try the next address.
            }
        }
        Toast.makeText(a, R.string.no_app, Toast.LENGTH_SHORT).show();
    }
}
