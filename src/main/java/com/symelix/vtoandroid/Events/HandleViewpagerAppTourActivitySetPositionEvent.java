/*
 * pos holds the page index to move to; it is set after construction.
 */
package com.symelix.vtoandroid.Events;

public class HandleViewpagerAppTourActivitySetPositionEvent {

    public int pos;

}
