package com.pridalia.vto.opengl;

/**
 * Earring location updated for the renderers here to move
 */
public interface IEarringLocationUpdated {
    /**
     * Method is called when the left earring has been updated
     */
    void leftEarringUpdated();

    /**
     * Method is called when the right earring has been updated
     */
    void rightEarringUpdated();
}
