package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

public class ArtLoader {
    /**
     * The album art of a MediaStore audio track, scaled down so that its longer side is size;
     * null when the track has none or it cannot be read.
     */
    public static Bitmap loadArt(Context context, long trackId, int size) {
        Uri uri = Uri.parse("content://media/external/audio/media/" + trackId + "/albumart");
        InputStream input = null;
        try {
            input = context.getContentResolver().openInputStream(uri);
            Bitmap art = BitmapFactory.decodeStream(input);
            if (art == null) {
                return null;
            }
            float scale = (float) size / Math.max(art.getWidth(), art.getHeight());
            if (scale >= 1.0f) {
                return art;
            }
            return Bitmap.createScaledBitmap(art, Math.max(1, Math.round(art.getWidth() * scale)), Math.max(1, Math.round(art.getHeight() * scale)), true);
        } catch (Exception e) {
            return null;
        } finally {
            WidgetCodec.closeQuietly(input);
        }
    }
}
