/*
 * Carries the message text from a failed signup attempt.
 */
package com.symelix.vtoandroid.Events;

public class SignupFailureEvent {

    public String message;

    public SignupFailureEvent(String message)
    {
       this.message = message;
    }
}
