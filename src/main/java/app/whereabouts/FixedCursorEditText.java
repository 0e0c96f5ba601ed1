/*
 * Draws its own caret as a filled bar over the text. The platform caret is hidden, and after each
 * normal draw the bar is painted at the cursor offset taken from the current layout, in the text
 * colour. Selection and focus changes trigger a repaint, so the bar follows at once and disappears
 * when focus leaves.
 */
package app.whereabouts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Layout;
import android.widget.EditText;

/** An EditText that paints its own caret from the current layout instead of
 * letting the platform draw it. */
public class FixedCursorEditText extends EditText {

  private final Paint bar = new Paint();

  public FixedCursorEditText(Context c) {
    super(c);
    // Blank the system caret so only ours ever shows.
    if (Build.VERSION.SDK_INT >= 29) {
      // From API 29 the caret drawable is swapped for a transparent one; older versions switch the
      // platform caret off instead.
      setTextCursorDrawable(new ColorDrawable(Color.TRANSPARENT));
    } else {
      setCursorVisible(false);
    }
    // The bar starts in the text colour, and setTextColor keeps the two in step.
    bar.setColor(getCurrentTextColor());
  }

  @Override
  public void setTextColor(int color) {
    super.setTextColor(color);
    bar.setColor(color);
  }

  @Override
  protected void onSelectionChanged(int start, int end) {
    super.onSelectionChanged(start, end);
    invalidate(); // the caret moved; repaint so the old bar is gone the same pass
  }

  @Override
  protected void onFocusChanged(boolean focused, int dir, Rect prev) {
    super.onFocusChanged(focused, dir, prev);
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Layout l = getLayout();
    int sel = getSelectionStart();
    // Only a focused field with a collapsed selection gets a bar; a range selection shows none.
    if (l == null || !isFocused() || sel < 0 || sel != getSelectionEnd()) return;
    int line = l.getLineForOffset(sel);
    // Layout coordinates exclude the view's padding and gravity offset, so both are added to place
    // the bar over the text.
    float x = l.getPrimaryHorizontal(sel) + getCompoundPaddingLeft();
    float top = l.getLineTop(line) + getTotalPaddingTop();
    float bottom = l.getLineBottom(line) + getTotalPaddingTop();
    // Two density-independent pixels, but at least two pixels: density 3 gives 6 px, density 0.75
    // gives 2 px.
    float w = Math.max(2f, getResources().getDisplayMetrics().density * 2f);
    canvas.drawRect(x, top, x + w, bottom, bar);
  }
}
