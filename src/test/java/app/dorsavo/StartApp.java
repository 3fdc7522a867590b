/*
 * Launches MainActivity under Robolectric, draws the window's decor view into a bitmap and writes
 * it to target/screen.png. Native graphics mode makes the bitmap hold real rendered pixels.
 */
package app.dorsavo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The start: Robolectric stands in for Android, the host. Launches the app and writes target/screen.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends Host {
    @Test
    public void start() throws Exception {
        MainActivity a = Host.launch();
        Host.waitFor(() -> true);
        View v = a.getWindow().getDecorView();
        // The bitmap is sized to the laid-out decor view, which has its real width and height
        // after launch.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
