/*
 * Robolectric tests for the home-screen widgets. Each test places one widget of every WidgetStyle
 * through the shadow AppWidgetManager and reads the views it shows. Track state comes from the
 * "widget" shared preferences, and album art from a PNG registered in the shadow content resolver.
 * MediaStoreProvider answers the next and previous track queries. resetCache runs before every
 * test. Tests that click a button idle the main looper before asserting, so queued work has run
 * first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sabo.lmusic.MainActivity;
import com.sabo.lmusic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Stands in for the OS media store: two audio tracks, 7 and 9.
     */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * args[0] is the current track id; a selection containing ">" asks for later tracks and
         * anything else for earlier ones. Rows come nearest first: for id 7, a ">" query gives [9]
         * and any other query nothing; for id 9, a "<" query gives [7]. Each row holds three
         * values, so the projection must have three columns.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            long id = Long.parseLong(args[0]);
            boolean next = selection.contains(">");
            MatrixCursor cursor = new MatrixCursor(projection);
            for (long track : next ? new long[]{7, 9} : new long[]{9, 7}) {
                if (next ? track > id : track < id) {
                    cursor.addRow(new Object[]{track, "Song " + track, "Band " + track});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * These fields are created anew for each test instance, so ids starts empty in every test.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    /**
     * Widget ids are added in WidgetStyle declaration order, so widget(style) finds a style's id
     * by its ordinal.
     */
    private final List<Integer> ids = new ArrayList<>();

    @Before
    public void resetCache() {
        // The art cache is static and shared across tests, so it is cleared here. Otherwise art
        // loaded in one test could show up in the next.
        WidgetCodec.cachedArt = null;
        WidgetCodec.cachedId = -2L;
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * Stores track 7 as playing and favourite, and registers a 200x100 solid red PNG at that
     * track's albumart URI. commit writes at once, so the values are in place before any widget is
     * created.
     */
    private void storeTrackWithRedArt() {
        context.getSharedPreferences("widget", 0).edit().putLong("id", 7).putString("title", "Song 7")
                .putString("artist", "Band 7").putBoolean("playing", true).putBoolean("fav", true).commit();
        Bitmap art = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        art.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(context.getContentResolver()).registerInputStream(
                Uri.parse("content://media/external/audio/media/7/albumart"), new ByteArrayInputStream(png.toByteArray()));
    }

    private void placeWidgets() {
        for (WidgetStyle style : WidgetStyle.values()) {
            ids.add(widgets.createWidget(style.providerClass, style.layoutId));
        }
    }

    private View widget(WidgetStyle style) {
        return widgets.getViewFor(ids.get(style.ordinal()));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static Bitmap image(View widget, int id) {
        return ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap();
    }

    /**
     * sameAs compares size, config and pixels, so the widget's icon must be the drawable's bitmap
     * drawn exactly.
     */
    private boolean shows(View widget, int id, int drawable) {
        return image(widget, id).sameAs(((BitmapDrawable) context.getDrawable(drawable)).getBitmap());
    }

    @Test
    public void widgetsShowTheStoredTrack() {
        storeTrackWithRedArt();
        placeWidgets();
        for (WidgetStyle style : WidgetStyle.values()) {
            View widget = widget(style);
            // The disc style is not checked for title or artist text.
            if (style != WidgetStyle.disc) {
                assertEquals("Song 7", text(widget, R.id.title));
                assertEquals("Band 7", text(widget, R.id.artist));
            }
            // With "playing" stored as true, every style shows the pause icon.
            assertTrue(shows(widget, R.id.play, R.drawable.w_pause));
        }
        // The bar art is 360 wide with a transparent corner and red at (180, 180). So the 200x100
        // art is not stretched edge to edge.
        Bitmap bar = image(widget(WidgetStyle.bar), R.id.art);
        assertEquals(360, bar.getWidth());
        assertEquals(0, Color.alpha(bar.getPixel(0, 0)));
        assertEquals(Color.RED, bar.getPixel(180, 180));
        // The cover keeps the art's 200-pixel width, and red reaches the corner.
        Bitmap cover = image(widget(WidgetStyle.cover), R.id.art);
        assertEquals(200, cover.getWidth());
        assertEquals(Color.RED, cover.getPixel(0, 0));
        // The disc art is 420 wide, with a transparent corner and red at (210, 100).
        Bitmap disc = image(widget(WidgetStyle.disc), R.id.art);
        assertEquals(420, disc.getWidth());
        assertEquals(0, Color.alpha(disc.getPixel(0, 0)));
        assertEquals(Color.RED, disc.getPixel(210, 100));
        View card = widget(WidgetStyle.card);
        // The card's favourite icon is expected to be tinted hue 0 (the art's red), saturation
        // 0.5, value 0.97, drawn with SRC_ATOP.
        int palette = Color.HSVToColor(new float[]{0f, 0.5f, 0.97f});
        assertEquals(View.VISIBLE, card.findViewById(R.id.fav).getVisibility());
        assertTrue(shows(card, R.id.fav, R.drawable.w_fav));
        assertEquals(new PorterDuffColorFilter(palette, PorterDuff.Mode.SRC_ATOP), ((ImageView) card.findViewById(R.id.fav)).getColorFilter());
    }

    @Test
    public void widgetsShowDefaultsWithoutATrack() {
        // Nothing is stored, so the widgets fall back to the app name, a prompt, the play icon and
        // a hidden favourite.
        placeWidgets();
        View card = widget(WidgetStyle.card);
        assertEquals("LMusic", text(card, R.id.title));
        assertEquals("Toca para começar", text(card, R.id.artist));
        assertTrue(shows(card, R.id.play, R.drawable.w_play));
        assertEquals(View.INVISIBLE, card.findViewById(R.id.fav).getVisibility());
        // The cover art without a track must be exactly this opaque colour at (5, 5).
        assertEquals(0xFFFFB238, image(widget(WidgetStyle.cover), R.id.art).getPixel(5, 5));
    }

    @Test
    public void buttonsChangeTheState() {
        storeTrackWithRedArt();
        placeWidgets();
        widget(WidgetStyle.bar).findViewById(R.id.play).performClick();
        // The click only queues work on the main looper; without idle the asserts would read the
        // old views.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(widget(WidgetStyle.disc), R.id.play, R.drawable.w_play));
        widget(WidgetStyle.card).findViewById(R.id.fav).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(widget(WidgetStyle.card), R.id.fav, R.drawable.w_fav_off));
        widget(WidgetStyle.card).findViewById(R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Song 9", text(widget(WidgetStyle.bar), R.id.title));
        widget(WidgetStyle.bar).findViewById(R.id.prev).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Band 7", text(widget(WidgetStyle.cover), R.id.artist));
    }

    @Test
    public void tapOpensMainActivity() {
        placeWidgets();
        widget(WidgetStyle.disc).findViewById(R.id.root).performClick();
        // Clicking does not start the activity itself. The shadow records the started intent, and
        // its component must name MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }
}
