package com.pridalia.vto.manager;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pridalia.vto.model.VTOSession;
import com.pridalia.vto.util.VTOConstants;
import com.pridalia.vto.util.VTOLogger;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Keeps captured try-on sessions as folders under the app's external files dir, one folder per
 * session ID, and classifies them by which files they hold.
 */
public class VTOSessionManager {
    private static final String TAG = VTOSessionManager.class.getSimpleName();

    private static final String FRAME_FILENAME_FORMAT = "resultFrame%d.jpg";
    private static final String FRAME_FILENAME_PATTERN = "resultFrame\\d+\\.jpg";
    /**
     * A folder counts as a full capture only with at least this many frames matching
     * FRAME_FILENAME_PATTERN; the FILENAMES list names frames 0 to 14 to match.
     */
    private static final int NUM_FRAMES = 15;
    /**
     * Frame 7 is the middle of frames 0 to 14 and is used as the thumbnail.
     */
    private static final int MIDDLE_FRAMENUMBER = 7;
    private static final String RESULT_FILENAME = "result.ipad";
    private static final String SCALE_FILENAME = "scale.txt";
    private static final String START_FILENAME = "start.txt";
    private static final String EAR_ADJUSTMENTS_FILENAME = "ear_adjustments.json";

    // NOTE: When adding a new file that should be included in a Session (e.g. scale.txt),
    // make sure to add a corresponding entry to this array, otherwise it won't be copied.
    private static final String[] FILENAMES =
            {"resultFrame0.jpg", "resultFrame1.jpg", "resultFrame2.jpg",
                    "resultFrame3.jpg", "resultFrame4.jpg", "resultFrame5.jpg",
                    "resultFrame6.jpg", "resultFrame7.jpg", "resultFrame8.jpg",
                    "resultFrame9.jpg", "resultFrame10.jpg", "resultFrame11.jpg",
                    "resultFrame12.jpg", "resultFrame13.jpg", "resultFrame14.jpg", RESULT_FILENAME,
                    SCALE_FILENAME, START_FILENAME, EAR_ADJUSTMENTS_FILENAME};

    //directory where sessions are stored
    public static final String SESSIONS_DIR = "sessions";

    private static VTOSessionManager sInstance = null;

    /**
     * Double-checked lazy creation; sInstance is not volatile, so the inner check under the class
     * lock is what keeps two threads from each building an instance.
     */
    public static VTOSessionManager getInstance() {
        if (sInstance == null) {
            synchronized (VTOSessionManager.class) {
                if (sInstance == null) {
                    sInstance = new VTOSessionManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns full paths for every name in FILENAMES whether or not each file exists, or null when
     * the folder is missing or empty.
     */
    public String[] getSessionFiles(VTOSession session) {
        File sessionDir = new File(session.folderPath);

        String[] files = null;

        if (sessionDir.listFiles() != null && sessionDir.listFiles().length != 0) {
            files = new String[FILENAMES.length];

            for (int i = 0; i < files.length; ++i) {
                String filePath = session.folderPath + File.separator + FILENAMES[i];
                files[i] = filePath;
            }
        }

        return files;
    }

    public VTOSession newSession(Context context)
    {
        return newSession(context, null);
    }

    /**
     * Counts every entry under the session root, including incomplete or stray folders, so run
     * cleanSessions first if only complete ones should count.
     */
    public boolean canRecordNewSession(Context context) {
        return (sessionCount(context) < VTOConstants.MAX_SESSIONS_ALLOWED);
    }


    /**
     * Removes every session whose status is not 1, so partial captures (2, 3 or 5) are lost after
     * this call.
     */
    public void cleanSessions(Context context) {
        List<VTOSession> sessions = availableSessions(context);
        for(VTOSession session : sessions){
            //only keep complete sessions
            if(session.status != 1){
                VTOLogger.log(TAG,"session.status is not complete");
                deleteSessionFromFilesystem(session);
            } else {
                VTOLogger.log(TAG,"valid session");
            }

        }
    }


    /**
     * Initialize an empty VTO session with the specified directory
     * @param sessionID The ID for the new session
     */
    public VTOSession newSession(Context context, String sessionID) {
        // Also called by sessionForPath to describe existing folders, so any side effect added
        // here also runs on every lookup.
        VTOSession session = new VTOSession();

        // Create a unique ID for the session if one isn't passed in
        session.sessionId = (sessionID == null) ? UUID.randomUUID().toString() : sessionID;

        //create a path to the folder with that session id
        session.folderPath = getSessionRoot(context).concat(session.sessionId);

        VTOLogger.log(TAG,"New session: " + session.sessionId + ", path: " + session.folderPath);

        session.creationDate = new Date();

        //create the directory if it doesn't exist already
        File f = new File(session.folderPath);
        // The mkdirs result is ignored; an existing folder is reused and a failure shows up only
        // when files are written.
        f.mkdirs();

        return session;
    }

    /**
     * Delete a previous VTO session from the filesystem.
     *
     * @param session VTOSession to delete
     * @return true if the files have been deleted, and false if there was an error
     */
    public boolean deleteSessionFromFilesystem(VTOSession session)
    {
        // Removal is not recursive: a nested folder fails its delete and leaves success false,
        // while later siblings are still deleted.
        boolean success = true;

        //create directory object
        File filePath = new File(session.folderPath);

        // delete all files in direcory; a missing folder lists null and has nothing to delete
        if(filePath.listFiles() != null)
        {
            for (final File file : filePath.listFiles()) {
                //delete the file and set the deletion
                success = (success && file.delete());
            }
            //delete the directory
            success = (success && filePath.delete());
        }

        return success;
    }

    /**
     * Looks up a stored session by its ID.
     * @return the session, or null if the session root doesn't exist or the session folder is empty
     */
    public VTOSession getSessionById(Context context, String sessionId){
        // Null only when the root is missing; a missing session folder makes listFiles return null
        // inside sessionForPath, which then throws.
        File rootDir = new File(getSessionRoot(context));

        if (!rootDir.exists()) {
            return null;
        }

        return sessionForPath(context, new File(rootDir, sessionId));
    }

    public int sessionCount(Context context) {
        File rootDir = new File(getSessionRoot(context));
        // A sessions root that doesn't exist yet lists null and holds no sessions.
        File[] sessionDirs = rootDir.listFiles();
        return (sessionDirs == null) ? 0 : sessionDirs.length;
    }

    public List<VTOSession> availableSessions(Context context) {
        List<VTOSession> sessionList = new ArrayList<>();

        File rootDir = new File(getSessionRoot(context));

        // A missing root lists null and holds no sessions; plain files in the root are skipped by
        // sessionForPath.
        File[] sessionDirs = rootDir.listFiles();
        for (File f : (sessionDirs == null) ? new File[0] : sessionDirs){
            VTOSession sess = sessionForPath(context, f);
            if (sess != null) {
                sessionList.add(sess);
            }
         }

        VTOLogger.log(TAG, "availableSessions: " + sessionList.size() );

        return sessionList;
    }

    public Bitmap getSessionThumbnail(VTOSession session) {
        Bitmap sessionThumbnail = null;

        File sessionDir = new File(session.folderPath);

        // Checking that the folder is non-empty also guards against a missing folder, whose
        // listFiles is null.
        if (sessionDir.listFiles() != null && sessionDir.listFiles().length != 0) {
            String thumbnailFileName = String.format(FRAME_FILENAME_FORMAT, MIDDLE_FRAMENUMBER);

            File thumbnailFile = new File(sessionDir, thumbnailFileName);
            if (thumbnailFile.exists()) {
                sessionThumbnail = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
            }
        }

        return sessionThumbnail;

    }


    /**
     * Builds a session object for an existing folder from its file names; nothing is read, only
     * names are matched.
     */
    private VTOSession sessionForPath (Context context, File sessionDir) {

        VTOSession sess = null;

        if (sessionDir.isFile() || sessionDir.listFiles().length == 0) {
            return sess;
        }

        boolean hasResultFile = false;
        boolean hasScaleFile = false;

        ArrayList<File> imageFiles = new ArrayList<>();

        for (File file : sessionDir.listFiles()) {
            String name = file.getName();
            if (name.matches(FRAME_FILENAME_PATTERN)) {
                imageFiles.add(file);
            } else if (name.contains(RESULT_FILENAME)) {
                hasResultFile = true;
            } else if (name.contains(SCALE_FILENAME)) {
                hasScaleFile = true;
            }
        }

        sess = newSession(context, sessionDir.getName());

        // Order matters because branches overlap: with 15 frames, scale but no result gives 3, no
        // scale gives 2 even when the result exists, and both give 1; fewer frames always give 5.
        if (imageFiles.size() >= NUM_FRAMES && !hasResultFile && hasScaleFile) {
            sess.status = 3;
        } else if (imageFiles.size() >= NUM_FRAMES && !hasScaleFile) {
            sess.status = 2;
        } else if (imageFiles.size() >= NUM_FRAMES && hasResultFile ) {
            sess.status = 1;
        } else {
            sess.status = 5;
        }

        return sess;
    }

    public VTOSession startNewRecording(Context context) {
        return newSession(context);
    }

    public boolean initializeWithSession(Context context, AssetManager assetManager, String assetSessionPath, String sessionID) {
        boolean success = true;

        //copy name info
        String newSessionName = (sessionID == null) ? assetSessionPath : sessionID;

        // A null sessionID reuses the asset path as the folder name, so a nested asset path
        // creates nested folders.
        File fp = new File(getSessionRoot(context).concat(newSessionName));
        if(!fp.exists() ){
          success=  fp.mkdirs();
            if(!success) {
                VTOLogger.log(TAG, "failed to create: " + fp);
                return success;
            }
        }

        for (String currentSessionFile : FILENAMES) {
            String assetFileName = assetSessionPath + File.separator + currentSessionFile;
            // After the first failed copy the rest are skipped, but a missing asset only logs and
            // leaves success unchanged.
            if (success) {

                // The stream is closed here once copySessionFiles is done with it.
                try (InputStream inputStream = assetManager.open(assetFileName)) {
                    success = copySessionFiles(inputStream, new File(fp, currentSessionFile));
                } catch (IOException e) {
                    // assets missing from the source session are skipped
                    VTOLogger.log(TAG, "Failed to open asset file " + assetFileName);
                }

            }
        }

        return success;
    }

    public boolean initializeWithSession(Context context, File srcSession, String sessionID) {
        // Starts false so that a failed mkdirs returns false; it is set to true once the folder
        // exists.
        boolean success = false;

        //copy name info
        String newSessionName = (sessionID == null) ? srcSession.getName() : sessionID;

        File fp = new File(getSessionRoot(context).concat(newSessionName));
        if(!fp.exists() ){

            success=  fp.mkdirs();
            if(!success) {
                VTOLogger.log(TAG, "failed to create: " + fp);
                return success;
            }
        }

        success = true;

        for (String currentSessionFile : FILENAMES) {
            if (success) {
                File src = new File(srcSession, currentSessionFile);
                // Missing source files and files already in the target count as success, so
                // copying again into an existing session only fills the gaps.
                success = copySessionFiles(src, new File(fp, currentSessionFile));
            }
        }

        return success;
    }

    /**
     * May return null when external storage is unavailable; callers that concat or build a File
     * from it then throw.
     */
    public static String getSessionRoot(Context context){
        return getPathForSubdir(context, SESSIONS_DIR);
    }

    public static String getPathForSubdir(Context context, String dir){
        // Path of the subdirectory in the app's external files dir, with a trailing separator

        File externalFilesDir = context.getApplicationContext().getExternalFilesDir(null);
        if(externalFilesDir == null){
            VTOLogger.log(TAG,"file == null");
        } else {
            File f = new File(externalFilesDir, dir);
            // The trailing separator lets callers append a session ID with concat, e.g.
            // ".../files/sessions/" + "abc" gives ".../files/sessions/abc".
            return f.getAbsolutePath() + File.separator;
        }
        return null;
    }

    /**
     * Copies a session file to the target path if the source exists
     * and the target doesn't exist yet
     *
     * @param srcFile       File to copy
     * @param dstFile       File to be copied to
     * @return false if the copy failed with an error, else true
     */
    private static boolean copySessionFiles(File srcFile, File dstFile) {
        // Assume failure.
        boolean success = false;

        // Existing targets are never overwritten, and a missing source counts as success rather
        // than an error.
        if ((!dstFile.exists()) && (srcFile.exists())) {
            try (InputStream inputStream = new FileInputStream(srcFile);
                 OutputStream dstStream = new FileOutputStream(dstFile)) {
                IoUtils.copyStream(inputStream, dstStream);
            } catch (IOException e) {
                return success;
            }
        }

        success = true;
        return success;
    }

    private static boolean copySessionFiles(InputStream inputStream, File dstFile) {
        // Assume failure.
        boolean success = false;

        // An existing target is kept, and the stream is left unread.
        if (!dstFile.exists()) {
            try (OutputStream dstStream = new FileOutputStream(dstFile)) {
                IoUtils.copyStream(inputStream, dstStream);
            } catch (IOException e) {
                return success;
            }
        }

        success = true;
        return success;
    }
}
