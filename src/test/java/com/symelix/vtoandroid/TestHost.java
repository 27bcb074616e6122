package com.symelix.vtoandroid;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the stand-in server on the vto.host setting, and waiting on the main looper. */
public final class TestHost {

    private TestHost() {
    }

    public static StandInServer server() {
        return StandInServer.start(StandInServer.port());
    }

    /**
     * Runs the main looper until the condition holds (answers from the stand-in arrive there), moving the
     * clock on as it goes, so delayed messages (Picasso batches its results) are delivered too.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is measured in real time, because idleFor moves only the looper's clock; it
        // allows 15 seconds of wall time.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            // This gives background threads time to post their answers before the next looper
            // pass.
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
