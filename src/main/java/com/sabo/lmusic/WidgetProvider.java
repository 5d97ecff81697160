package com.sabo.lmusic;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import unnamed.WidgetCodec;

/**
 * Redraws every placed widget when the launcher asks for an update; each style's provider
 * extends it.
 */
public class WidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetCodec.VARIANT_0.refreshWidgets(context);
    }
}
