/*
 * Robolectric tests of the session library: how VTOSessionManager classifies and cleans session
 * folders on disk, how SessionUploadUtil zips, uploads and reports a session, how transport
 * requests run through DataApiTask, and whether HTTP requests carry the Android user agent.
 * Sessions are built by writing frame and companion files into folders the manager creates. The
 * server from TestHost takes the uploads and serves the results the tests compare against.
 * Asynchronous work is awaited with TestHost.waitFor on lists that callbacks or handlers fill.
 */
package com.pridalia.vto;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pridalia.vto.async.DataApiTask;
import com.pridalia.vto.async.DownloadResultsTask;
import com.pridalia.vto.async.FileUploadTask;
import com.pridalia.vto.manager.VTOHttpManager;
import com.pridalia.vto.manager.VTOSessionManager;
import com.pridalia.vto.model.VTOSession;
import com.pridalia.vto.util.SessionUploadUtil;
import com.pridalia.vto.util.TransportCompositeBuilder;
import com.pridalia.vto.util.TransportCompositeRequest;
import com.pridalia.vto.util.TransportRestClient;
import com.pridalia.vto.util.VTOConstants;
import com.pridalia.vto.util.VTORequestType;
import com.symelix.vtoandroid.TestHost;
import com.syviro.api.data.DataResult;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import retrofit.Callback;
import retrofit.RetrofitError;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sessions on disk, the session upload and the transport stack, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionLibraryTest {

    private Application app;
    private VTOSessionManager manager;
    /**
     * Reassigned in uploadFailuresGiveTheirStatuses after that test stops the server, so the field
     * then refers to a running one again.
     */
    private StandInServer server;

    /**
     * Runs before each test, so each test gets the application, the shared manager and a server
     * from TestHost.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = VTOSessionManager.getInstance();
        server = TestHost.server();
    }

    /**
     * Creates a session folder through the manager and fills it: frames resultFrame0.jpg to
     * resultFrame(frames-1).jpg each hold "jpg" plus their index, and each extra file holds its
     * own name and the session id. For example, session("short", 14, "scale.txt") writes
     * resultFrame0.jpg to resultFrame13.jpg and scale.txt.
     */
    private VTOSession session(String id, int frames, String... files) throws IOException {
        VTOSession s = manager.newSession(app, id);
        for (int i = 0; i < frames; i++) write(new File(s.folderPath, "resultFrame" + i + ".jpg"), "jpg" + i);
        for (String f : files) write(new File(s.folderPath, f), f + " of " + id);
        return s;
    }

    private static void write(File f, String text) throws IOException {
        // Try-with-resources closes the file even when the write fails.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Fetches raw bytes from the server on the local host at its port, so a file a client saved
     * can be compared with what the server serves.
     */
    private byte[] get(String path) throws IOException {
        return read(new URL("http://127.0.0.1:" + server.getPort() + path).openStream());
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies until read gives -1 at the end of the stream; the try block closes the stream
            // afterwards.
            for (int n; (n = input.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private int status(String id) {
        // Looks the session up again on each call, so the status reflects what is on disk now; an
        // id with no session files gives null here, so the field access would throw.
        return manager.getSessionById(app, id).status;
    }

    @Test
    public void sessionsOnDiskAreClassifiedByTheirFiles() throws Exception {
        VTOSession fresh = manager.newSession(app);
        assertTrue(new File(fresh.folderPath).isDirectory());
        // A folder with no files yields null both as its file list and as a session.
        assertNull("an empty folder has no files", manager.getSessionFiles(fresh));
        assertNull("nor a session", manager.getSessionById(app, fresh.sessionId));

        // Each session below lacks one piece that the complete one has: result.ipad, scale.txt, or
        // one of its 15 frames. The expected statuses show that the manager tells them apart by
        // their files alone.
        session("complete", 15, "scale.txt", "result.ipad");
        session("unprocessed", 15, "scale.txt");
        session("unscaled", 15, "result.ipad");
        session("short", 14, "scale.txt", "result.ipad");
        assertEquals(1, status("complete"));
        assertEquals(3, status("unprocessed"));
        assertEquals(2, status("unscaled"));
        assertEquals(5, status("short"));

        // Copies the default_capture asset folder into a new session named "copy"; the checks
        // below expect its file list to start with the frames and to have result.ipad at index 15,
        // byte for byte equal to the asset.
        assertTrue(manager.initializeWithSession(app, app.getAssets(), "default_capture", "copy"));
        VTOSession copy = manager.getSessionById(app, "copy");
        assertEquals(1, copy.status);
        assertNotNull(manager.getSessionThumbnail(copy));
        String[] files = manager.getSessionFiles(copy);
        assertEquals(copy.folderPath + File.separator + "resultFrame0.jpg", files[0]);
        assertEquals(copy.folderPath + File.separator + "result.ipad", files[15]);
        assertArrayEquals(Files.readAllBytes(new File(files[15]).toPath()), read(app.getAssets().open("default_capture/result.ipad")));

        // The ids are sorted, so the check does not depend on listing order; the empty fresh
        // folder does not appear.
        assertEquals(Arrays.asList("complete", "copy", "short", "unprocessed", "unscaled"), ids());
        // Of the five listed sessions, only "complete" and "copy" survive the cleaning.
        manager.cleanSessions(app);
        assertEquals(Arrays.asList("complete", "copy"), ids());
        assertTrue(manager.deleteSessionFromFilesystem(copy));
        assertFalse(new File(copy.folderPath).exists());
        // the empty folder of the fresh session still counts against the limit
        assertEquals(2, manager.sessionCount(app));
        assertTrue(manager.canRecordNewSession(app));
    }

    @Test
    public void aMissingRootOrAPlainFileInItHoldsNoSession() throws Exception {
        // The root must not exist yet, so this check has to run before any session is made.
        assertFalse(new File(VTOSessionManager.getSessionRoot(app)).exists());
        assertEquals(0, manager.sessionCount(app));
        assertTrue(manager.canRecordNewSession(app));
        assertTrue(manager.availableSessions(app).isEmpty());

        session("complete", 15, "scale.txt", "result.ipad");
        // A plain file placed directly in the root must neither be listed as a session nor upset
        // the cleaning.
        write(new File(VTOSessionManager.getSessionRoot(app), "notes.txt"), "not a session");
        manager.cleanSessions(app);
        assertEquals(Arrays.asList("complete"), ids());
    }

    private List<String> ids() {
        // Sorted copy of the listed session ids, so they can be compared with a fixed list.
        List<String> ids = new ArrayList<>();
        for (VTOSession s : manager.availableSessions(app)) ids.add(s.sessionId);
        java.util.Collections.sort(ids);
        return ids;
    }

    /**
     * Filled by the status callback; uploader clears it, so each wait sees only the report of its
     * own upload.
     */
    private final List<VTOSession> done = new ArrayList<>();

    private SessionUploadUtil uploader(VTOSession s) {
        done.clear();
        SessionUploadUtil util = new SessionUploadUtil(app, s);
        // Sets the retry and delay values to 2 and 10 for every upload in these tests.
        util.setRetryAndDelay(2, 10);
        util.setStatusCallback(new SessionUploadUtil.SessionStatusCallback() {
            @Override
            public void transportCompleted(VTOSession session) {
                done.add(session);
            }
        });
        return util;
    }

    /** Runs SessionUploadUtil the way RDTemplateMatcher's runnable does and waits for its status callback. */
    private VTOSession upload(VTOSession s) throws Exception {
        SessionUploadUtil util = uploader(s);
        // When no zip is made, uploadZipFile is skipped, yet the wait below still ends because the
        // status callback reports the session; the "nomovie" case relies on that.
        util.sessionZipper(s.sessionId + ".zip");
        if (util.didZipGetCreated()) util.uploadZipFile();
        TestHost.waitFor("upload of " + s.sessionId, () -> !done.isEmpty());
        return done.get(0);
    }

    @Test
    public void uploadZipsThePutsAndSavesTheResult() throws Exception {
        // Has every frame, scale.txt, the movie and the tracker results, so the zip can be made
        // and the upload can run.
        VTOSession s = session("upload1", 15, "scale.txt", "movie.mov", "trackerResults.yaml");
        assertEquals(1, upload(s).status);
        // The zip is written next to the session files as <id>.zip.
        try (ZipFile zip = new ZipFile(new File(s.folderPath, "upload1.zip"))) {
            assertNotNull(zip.getEntry("movie.mov"));
            assertNotNull(zip.getEntry("trackerResults.yaml"));
        }
        byte[] result = Files.readAllBytes(new File(s.folderPath, "result.ipad").toPath());
        // The saved result must equal the bytes the server serves for this session.
        assertArrayEquals(get("/sessions/upload1/result.ipad"), result);
        assertEquals(1, status("upload1"));
    }

    @Test
    public void uploadFailuresGiveTheirStatuses() throws Exception {
        // Without movie.mov no zip is made, and the session is still reported.
        assertEquals("no movie to zip", 5, upload(session("nomovie", 15, "trackerResults.yaml")).status);

        VTOSession unsaved = session("unsaved", 15, "movie.mov", "trackerResults.yaml");
        // A directory named result.ipad makes the result impossible to write.
        assertTrue(new File(unsaved.folderPath, "result.ipad").mkdir());
        assertEquals("result cannot be saved", 3, upload(unsaved).status);

        SessionUploadUtil util = uploader(unsaved);
        // With no retries left, the failure below is reported at once, on this thread; done is
        // read without waiting.
        util.setRetryAndDelay(0, 10);
        // resultsCallback is private, so it is reached through reflection and fed a network error
        // whose IOException has no message.
        Field results = SessionUploadUtil.class.getDeclaredField("resultsCallback");
        results.setAccessible(true);
        ((Callback<?>) results.get(util)).failure(RetrofitError.networkError("http://127.0.0.1/", new IOException()));
        assertEquals("download error without a message", 3, done.get(0).status);

        // With the server stopped, the upload is refused; the finally block starts a server again
        // even when the assertion fails.
        server.stop();
        try {
            assertEquals("upload refused", 4, upload(session("refused", 15, "movie.mov", "trackerResults.yaml")).status);
        } finally {
            server = TestHost.server();
        }
    }

    private TransportCompositeRequest transport(VTORequestType type, VTOSession s) {
        // Points the request at this session's folder and at the zip named <id>.zip in it.
        TransportCompositeRequest r = new TransportCompositeRequest();
        r.requestType = type;
        r.requestDelegate = new TransportCompositeBuilder();
        r.sessionName = s.sessionId;
        r.zipFileLocation = s.folderPath + "/" + s.sessionId + ".zip";
        r.sessionResourcePath = s.folderPath;
        r.selectedTransportApiUrl = VTOConstants.endpoint("http://203.0.113.10/VTOTransport");
        return r;
    }

    private DataResult<?> execute(TransportCompositeRequest request) throws Exception {
        final List<DataResult<?>> answers = new ArrayList<>();
        // The handler runs on the main looper and records the DataResult carried by the message;
        // only the first answer is returned.
        new DataApiTask(true, app, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answers.add((DataResult<?>) msg.obj);
            }
        }, null).execute(request);
        TestHost.waitFor("transport answer", () -> !answers.isEmpty());
        return answers.get(0);
    }

    @Test
    public void transportUploadsTheZipAndPollsTheResult() throws Exception {
        VTOSession s = session("transport1", 15, "movie.mov", "trackerResults.yaml");
        // The zip is built directly with FileUtil.zip, so this test does not depend on
        // SessionUploadUtil.
        com.syviro.util.FileUtil.zip(new String[]{s.folderPath + "/movie.mov", s.folderPath + "/trackerResults.yaml"},
                s.folderPath + "/transport1.zip");

        // Polling before any upload finds nothing, and the request fails with a 404 status.
        DataResult<?> poll = execute(transport(VTORequestType.TRANSPORT_POLL_LOCATION, s));
        assertFalse("nothing to poll before the upload", poll.successful);
        assertEquals(404, poll.statusCode);

        DataResult<?> up = execute(transport(VTORequestType.TRANSPORT_UPLOAD_CREATE_ZIP, s));
        assertTrue(up.successful);
        // A successful upload answers with the session name as its data.
        assertEquals("transport1", up.data);

        // The second poll saves resultTemp.ipad, and its reported length must match the saved
        // file.
        poll = execute(transport(VTORequestType.TRANSPORT_POLL_LOCATION, s));
        assertTrue(poll.successful);
        byte[] saved = Files.readAllBytes(new File(s.folderPath, "resultTemp.ipad").toPath());
        assertEquals(saved.length, poll.length);
        // The served result is named by the session and TransportRestClient.id(app), joined by an
        // underscore.
        assertArrayEquals(get("/VTOTransport/transport1_" + TransportRestClient.id(app)), saved);

        // Swaps the saved file for a directory of the same name, so the next poll cannot write its
        // result.
        assertTrue(new File(s.folderPath, "resultTemp.ipad").delete() && new File(s.folderPath, "resultTemp.ipad").mkdir());
        assertFalse("result cannot be written", execute(transport(VTORequestType.TRANSPORT_POLL_LOCATION, s)).successful);

        // Clearing the shadow's active network makes the request fail with the "No network
        // connection." message.
        shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DataResult<?> offline = execute(transport(VTORequestType.TRANSPORT_UPLOAD_SCALE_ZIP, s));
        assertFalse(offline.successful);
        assertEquals("No network connection.", offline.messageCode);
    }

    @Test
    public void defaultAndTransportRequestsCarryTheUserAgent() throws Exception {
        // CopyOnWriteArrayList, because the HTTP server records headers on its own threads while
        // the test reads them.
        final List<String> agents = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            agents.add(String.valueOf(ex.getRequestHeaders().getFirst("User-Agent")));
            // A 204 status with a length of -1 sends no body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        http.start();
        try {
            // Requests one sessions path and one transport path.
            for (String path : new String[]{"/sessions/a", "/VTOTransport/a"}) {
                assertEquals(204, new VTOHttpManager().getJson("http://127.0.0.1:" + http.getAddress().getPort() + path).statusCode);
            }
        } finally {
            http.stop(0);
        }
        // Exactly one recorded request per path, and each agent must name the device's SDK level
        // after "Android ".
        assertEquals(2, agents.size());
        for (String agent : agents) assertTrue(agent, agent.contains("Android " + android.os.Build.VERSION.SDK_INT));
    }

    @Test
    public void videoUploadManagerTasksPutAndDownload() throws Exception {
        VTOSession s = session("video1", 15, "movie.mov", "trackerResults.yaml");
        String zip = s.folderPath + "/video1.zip";
        // Only the movie goes into this zip.
        com.syviro.util.FileUtil.zip(new String[]{s.folderPath + "/movie.mov"}, zip);
        final List<Object> answers = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A null message object is stored as the string "null", so an answer without a
                // result still counts in the list.
                answers.add(msg.obj == null ? "null" : msg.obj);
            }
        };
        File results = new File(app.getCacheDir(), "video1");
        // mkdirs must succeed, so the results folder must not exist beforehand.
        assertTrue(results.mkdirs());

        new DownloadResultsTask("video1", results.getPath(), "result.ipad", handler).execute();
        TestHost.waitFor("download before upload", () -> answers.size() == 1);
        // Before the upload, the download task answers with no result.
        assertEquals("not processed yet", "null", answers.get(0));

        new FileUploadTask(zip, "video1", handler).execute();
        TestHost.waitFor("upload", () -> answers.size() == 2);
        // The upload answer, read as text, must name the session.
        assertTrue(String.valueOf(answers.get(1)).contains("\"session\":\"video1\""));

        new DownloadResultsTask("video1", results.getPath(), "result.ipad", handler).execute();
        TestHost.waitFor("download", () -> answers.size() == 3);
        File saved = new File(results, "result.ipad");
        // After the upload, the download answers with the absolute path of the saved file, and its
        // bytes must equal what the server serves.
        assertEquals(saved.getAbsolutePath(), answers.get(2));
        assertArrayEquals(get("/sessions/video1/result.ipad"), Files.readAllBytes(saved.toPath()));
    }
}
