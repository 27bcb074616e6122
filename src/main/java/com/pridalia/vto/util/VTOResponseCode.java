package com.pridalia.vto.util;

/**
 * HTTP status codes the transport compares responses with.
 */
public enum VTOResponseCode {
    /**
     * Only exactly 200 matches, so other 2xx codes are not treated as success.
     */
    SUCCESS(200);

    private final int code;

    VTOResponseCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
