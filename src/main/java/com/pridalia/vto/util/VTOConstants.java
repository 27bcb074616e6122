package com.pridalia.vto.util;

public class VTOConstants {

    public static final int MAX_SESSIONS_ALLOWED = 10;

    public static final String PAYPAL_ENDPOINT_URL = "";

    /** The one setting for the addresses the code names: system property vto.host (host[:port]). */
    public static final String HOST_PROPERTY = "vto.host";

    /** The given URL, or with its scheme and host put to http://vto.host when that setting is set. */
    public static String endpoint(String url) {
        String host = System.getProperty(HOST_PROPERTY);
        if (host == null || host.isEmpty()) {
            return url;
        }
        // url must contain "://". Without it indexOf gives -1, start becomes 2 and the host is cut
        // at the wrong place.
        int start = url.indexOf("://") + 3;
        int end = url.indexOf('/', start);
        return "http://" + host + (end < 0 ? "" : url.substring(end));
    }
}
