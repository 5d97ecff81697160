package unnamed;

import android.appwidget.AppWidgetProvider;

import com.sabo.lmusic.BarWidget;
import com.sabo.lmusic.CardWidget;
import com.sabo.lmusic.CoverWidget;
import com.sabo.lmusic.DiscWidget;
import com.sabo.lmusic.R;

/**
 * The home-screen widget styles, each with its provider and layout. cover shows the art as it is
 * and disc frames it as a disc.
 */
public enum WidgetStyle {
    bar(BarWidget.class, R.layout.w_bar),
    card(CardWidget.class, R.layout.w_card),
    cover(CoverWidget.class, R.layout.w_cover),
    disc(DiscWidget.class, R.layout.w_disc);

    public static final EntryList entries = new EntryList(values());
    public final Class<? extends AppWidgetProvider> providerClass;
    public final int layoutId;

    WidgetStyle(Class<? extends AppWidgetProvider> providerClass, int layoutId) {
        this.providerClass = providerClass;
        this.layoutId = layoutId;
    }
}
