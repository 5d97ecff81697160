package com.sabo.lmusic;

/**
 * The provider of the cover widget style.
 */
public class CoverWidget extends WidgetProvider {
}
