package com.symelix.vtoandroid.Events;

/**
 * enablePaging carries the paging on or off flag.
 */
public class HandleViewpagerAppTourActivityEnablePagingEvent {

    public boolean enablePaging;

}
