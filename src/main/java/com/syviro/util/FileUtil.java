/*
 * Stream-copying helpers for files: an asset is copied out to the app's files directory so it can
 * be opened by path, several files are packed into one zip, and a byte array is written to an open
 * stream. Both copying paths go through the private buffered copy, which never closes the streams
 * it is given.
 */
package com.syviro.util;

import android.content.Context;

import com.pridalia.vto.util.VTOLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil {

    private static final String TAG = FileUtil.class.getSimpleName();

    /**
     * Copies an asset to the same relative path under the app's files directory, so native code
     * can open it by path, and returns that path.
     */
    public static String copyAssetToInternalStorage(Context context, String assetName) {
        File target = new File(context.getFilesDir(), assetName);
        // Asset names may hold folders, such as "default_capture/result.ipad", so the matching
        // folders under the files directory must exist before the output stream is opened.
        target.getParentFile().mkdirs();
        try {
            InputStream in = context.getAssets().open(assetName);
            OutputStream out = new FileOutputStream(target);
            copy(in, out);
            out.close();
            in.close();
        } catch (IOException e) {
            // The path is returned whether or not the copy worked, so the result alone does not
            // show that the file holds the asset.
            VTOLogger.log(TAG, "Could not copy asset " + assetName + ": " + e.getMessage());
        }
        return target.getAbsolutePath();
    }

    /**
     * Writes the files into one zip, each entry named by its file name.
     */
    public static void zip(String[] files, String zipFile) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            for (String file : files) {
                // Entries are flattened to bare file names, so two inputs with the same name in
                // different folders give a duplicate entry, which ZipOutputStream rejects with a
                // ZipException.
                out.putNextEntry(new ZipEntry(new File(file).getName()));
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
        } finally {
            // Runs even when an entry fails, so the zip file handle is always released.
            out.close();
        }
    }

    /**
     * Flushes but does not close, so the caller still owns the stream.
     */
    public static void writeBytesToFile(byte[] bytes, FileOutputStream stream) throws IOException {
        stream.write(bytes);
        stream.flush();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads in chunks of up to 8192 bytes until read gives -1, writing only the count actually
        // read each time.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
