package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Paints the disc style's art into its 420x420 frame: a dark disc with the art as a circle of
 * 360 inside it and a hole in the middle. Kind 3 is the disc style's ordinal.
 */
public class FramedArtPainter {
    private final Bitmap art;

    public FramedArtPainter(int kind, Bitmap art) {
        this.art = art;
    }

    public void draw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF101010);
        canvas.drawCircle(210f, 210f, 210f, paint);
        canvas.drawCircle(210f, 210f, 180f, WidgetCodec.centerCropPaint(art, 30f, 360f));
        canvas.drawCircle(210f, 210f, 18f, paint);
    }
}
