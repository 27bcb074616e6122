package com.symelix.vtoandroid.Events;

/**
 * x carries the paging on or off flag.
 */
public class HandleViewpagerAppTourActivityEnablePagingEvent {

    public boolean x;

}
