// Stand-in for Universal Image Loader, a modified copy that no published version matches (the app's own fork):
// why a load ended without a decoded bitmap. RAW_DATA is the fork's loadRaw outcome: the bytes come undecoded.
package com.nostra13.universalimageloader.core.assist;

public class FailReason {
    public enum FailType { IO_ERROR, DECODING_ERROR, OUT_OF_MEMORY, RAW_DATA }

    private final FailType type;
    private final Throwable cause;

    public FailReason(FailType type, Throwable cause) {
        this.type = type;
        this.cause = cause;
    }

    public FailType getType() {
        return type;
    }

    public Throwable getCause() {
        return cause;
    }
}
