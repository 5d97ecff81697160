package com.sabo.lmusic;

/**
 * The provider of the disc widget style.
 */
public class DiscWidget extends WidgetProvider {
}
