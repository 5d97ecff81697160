package com.sabo.lmusic;

/**
 * The provider of the bar widget style.
 */
public class BarWidget extends WidgetProvider {
}
