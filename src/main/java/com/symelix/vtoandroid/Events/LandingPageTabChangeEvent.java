/*
 * Carries the current screen name and whether a new tab should load.
 */
package com.symelix.vtoandroid.Events;

public class LandingPageTabChangeEvent {

    public String currentScreen;
    public boolean loadNewTab = false;

    /**
     * Defaults loadNewTab to false for callers that only name the screen.
     */
    public LandingPageTabChangeEvent(String currentScreen){
        this.currentScreen = currentScreen;
        loadNewTab = false;
    }

    public LandingPageTabChangeEvent(String currentScreen, boolean loadNewTab){

        this.currentScreen = currentScreen;
        this.loadNewTab = loadNewTab;

    }

}
