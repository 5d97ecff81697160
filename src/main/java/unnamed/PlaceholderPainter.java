package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Paints the art of a widget that has none: the colour, with a darker disc in the
 * middle.
 */
public class PlaceholderPainter {
    private final int color;

    public PlaceholderPainter(int color) {
        this.color = color;
    }

    public void draw(Canvas canvas) {
        canvas.drawColor(color);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(64, 0, 0, 0));
        canvas.drawCircle(canvas.getWidth() / 2f, canvas.getHeight() / 2f, canvas.getWidth() / 4f, paint);
    }
}
