package com.symelix.vtoandroid.Events;

/**
 * position holds the new page index.
 */
public class ViewPagerPageChangeEvent {

    public int position;

}
