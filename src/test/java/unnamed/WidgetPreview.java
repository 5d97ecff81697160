/*
 * Draws one widget of every WidgetStyle into a PNG file. Each widget view comes from the shadow
 * AppWidgetManager, is measured and laid out at a fixed pixel size, and is drawn onto an ARGB_8888
 * bitmap. The xxhdpi qualifier fixes the screen density, so these pixel sizes give the same dp
 * layout on every run.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sabo.lmusic.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app as a launcher would, starting MainActivity and placing one widget of
 * each style, then saves each widget as target/widget-STYLE.png. Run by the README's start
 * command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class WidgetPreview {
    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Application context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        for (WidgetStyle style : WidgetStyle.values()) {
            View widget = widgets.getViewFor(widgets.createWidget(style.providerClass, style.layoutId));
            // Sizes are raw pixels. The first two styles in declaration order are 960 wide and the
            // rest 480, and only bar is 240 high, all others 480.
            int width = style.ordinal() < 2 ? 960 : 480;
            int height = style == WidgetStyle.bar ? 240 : 480;
            // EXACTLY specs force the view to these sizes. The view must be both measured and laid
            // out before draw, or it would draw with no size.
            widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            widget.layout(0, 0, width, height);
            Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            widget.draw(new Canvas(picture));
            // The relative path resolves against the working directory; FileOutputStream throws if
            // target does not exist.
            File file = new File("target/widget-" + style + ".png");
            try (FileOutputStream output = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println("Saved " + file.getAbsolutePath());
        }
    }
}
