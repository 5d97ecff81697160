package com.sabo.lmusic;

/**
 * The provider of the card widget style.
 */
public class CardWidget extends WidgetProvider {
}
