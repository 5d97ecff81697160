/*
 * Handles a widget button broadcast by changing the private "widget" preferences and then asking
 * WidgetCodec to redraw the widgets. The action name, with its package prefix removed, picks the
 * change. toggle and fav flip a stored boolean. prev and next look up the MediaStore audio track
 * just below or above the stored id. Any other action returns before anything is written or
 * redrawn.
 */
package com.sabo.lmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore;

import unnamed.WidgetCodec;

/**
 * Carries out the widget buttons: toggle flips "playing", fav flips "fav", prev and next move to
 * the neighbouring MediaStore audio track. Then the widgets are redrawn.
 */
public class WidgetAction extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = context.getSharedPreferences("widget", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // String.valueOf turns a null action into the text "null", which matches no case and so
        // falls to default.
        String action = String.valueOf(intent.getAction()).replace("com.sabo.lmusic.", "");
        switch (action) {
            case "toggle":
                editor.putBoolean("playing", !preferences.getBoolean("playing", false));
                break;
            case "fav":
                editor.putBoolean("fav", !preferences.getBoolean("fav", false));
                break;
            case "prev":
            case "next": {
                boolean next = action.equals("next");
                String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST};
                // With no stored id the bound is -1, so next picks the track with the smallest id
                // above -1.
                String[] args = {String.valueOf(preferences.getLong("id", -1L))};
                try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                        next ? "_id > ?" : "_id < ?", args, next ? "_id ASC" : "_id DESC")) {
                    // If the query gives null or no row, as past either end of the list, the
                    // stored track stays as it was, but the commit and the redraw still run.
                    if (cursor != null && cursor.moveToFirst()) {
                        editor.putLong("id", cursor.getLong(0)).putString("title", cursor.getString(1)).putString("artist", cursor.getString(2));
                    }
                }
                break;
            }
            default:
                return;
        }
        // commit writes before it returns, so the redraw below runs after the change is stored.
        editor.commit();
        WidgetCodec.VARIANT_0.refreshWidgets(context);
    }
}
