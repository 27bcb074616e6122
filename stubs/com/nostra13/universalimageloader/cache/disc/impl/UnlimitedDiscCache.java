// Stand-in for Universal Image Loader, a modified copy that no published version matches (the app's own fork):
// a disc cache without a size limit, one file per URI named by the MD5 of the URI.
package com.nostra13.universalimageloader.cache.disc.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UnlimitedDiscCache {
    private final File cacheDir;

    public UnlimitedDiscCache(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public File get(String uri) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"));
            return new File(cacheDir, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Written to a temporary file first so a reader never sees a half-written entry.
    public void put(String uri, byte[] data) throws IOException {
        File file = get(uri);
        File tmp = new File(cacheDir, file.getName() + ".tmp" + Thread.currentThread().getId());
        cacheDir.mkdirs();
        OutputStream os = new FileOutputStream(tmp);
        try {
            os.write(data);
        } finally {
            os.close();
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
        }
    }
}
