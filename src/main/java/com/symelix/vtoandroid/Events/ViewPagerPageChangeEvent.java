package com.symelix.vtoandroid.Events;

/**
 * x holds the new page index.
 */
public class ViewPagerPageChangeEvent {

    public int x;

}
