/*
 * Bus message with no data; posting it is the whole signal.
 */
package com.symelix.vtoandroid.Events;

public class BusEvent {
public BusEvent(){

    }
}
