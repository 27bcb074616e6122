/*
 * Carries a session id, assigned after construction since no constructor sets it.
 */
package com.symelix.vtoandroid.Events;

public class CaptureClickedEvent {

    public String sessionID;

}
