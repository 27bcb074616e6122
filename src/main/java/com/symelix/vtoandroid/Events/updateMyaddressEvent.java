/*
 * Only a package-private flag fixed at 1, so outside code receives no data.
 */
package com.symelix.vtoandroid.Events;

public class updateMyaddressEvent {

    int flag = 1;
}
