package com.pridalia.vto.manager;

import com.pridalia.vto.model.VTOSession;

/**
 * Holds the session whose capture is being transported to the server.
 */
public class TransportManager {

    private VTOSession mSession;

    public void setSession(VTOSession session) {
        // Replaces any earlier session; null clears it.
        mSession = session;
    }
}
