package app.dorsavo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.widget.EditText;

/**
 * EditText som tegner sin egen markørstolpe i tekstfargen, 2 dp bred (minst 2 px),
 * i stedet for systemets markør.
 */
public class FixedCursorEditText extends EditText {

    private final Paint bar = new Paint();

    public FixedCursorEditText(Context c) {
        super(c);
        // Systemmarkøren skjules; onDraw tegner en egen.
        setCursorVisible(false);
        bar.setColor(getCurrentTextColor());
    }

    /** Markøren følger tekstfargen. */
    @Override public void setTextColor(int color) {
        super.setTextColor(color);
        bar.setColor(color);
    }

    @Override protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        invalidate(); // markørforflytning tegnes på nytt
    }

    /** Markøren vises bare med fokus, så fokusendring tegner på nytt. */
    @Override protected void onFocusChanged(boolean focused, int direction,
                                             Rect prev) {
        super.onFocusChanged(focused, direction, prev);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout l = getLayout();
        int off = getSelectionStart();
        if (l == null || !isFocused() || off < 0 || off != getSelectionEnd()) return;
        int line = l.getLineForOffset(off);
        float x = l.getPrimaryHorizontal(off) + getCompoundPaddingLeft();
        float top = l.getLineTop(line) + getTotalPaddingTop();
        float bot = l.getLineBottom(line) + getTotalPaddingTop();
        float w = Math.max(2f, getResources().getDisplayMetrics().density * 2f);
        bar.setColor(getCurrentTextColor());
        canvas.drawRect(x, top, x + w, bot, bar); // 2 dp bred, minst 2 px
    }
}
