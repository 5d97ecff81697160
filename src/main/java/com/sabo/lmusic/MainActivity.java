package com.sabo.lmusic;

import android.app.Activity;

/**
 * The launcher activity, which a tap on a widget opens.
 */
public class MainActivity extends Activity {
}
