/*
 * Starts a new, unpooled thread for each runnable and keeps no handle to it.
 */
package com.pridalia.vto.util;

public class ThreadUtil {

    public static void performOnNewBackgroundThread(Runnable runnable) {
        new Thread(runnable).start();
    }
}
