// Stand-in for Universal Image Loader, a modified copy that no published version matches (the app's own fork):
// stream copying. The callers hand both streams over, so both are closed here.
package com.nostra13.universalimageloader.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {
    /**
     * Universal Image Loader's copyStream closes neither stream.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        try {
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
            os.flush();
        } finally {
            try {
                is.close();
            } finally {
                os.close();
            }
        }
    }
}
