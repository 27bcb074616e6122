/*
 * Moves a recorded session to a server and fetches its result. sessionZipper packs the movie and
 * tracker results into a zip in the session folder. uploadZipFile sends the zip through a Retrofit
 * handler, and when the upload succeeds, getResultIpad requests result.ipad, which is saved into
 * the session folder. Failed uploads are resent up to 10 times, and failed downloads are retried
 * after a delay up to maxRetries times. A zip failure, exhausted uploads and each end of the
 * download chain set a numeric status on the shared session and report it through statusCallback,
 * so setStatusCallback must be called first.
 */
package com.pridalia.vto.util;

import android.content.Context;
import android.os.AsyncTask;

import com.pridalia.vto.async.RetrofitSessionHandler;
import com.pridalia.vto.model.VTOSession;
import com.syviro.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedFile;

/**
 * Zips a session, uploads it to the server and downloads the resulting
 * result.ipad. The interface is callback based.
 */

public class SessionUploadUtil {

	private String zipPath;
	private SessionUploadCallback sessionCallback;
	private ResultDownloadCallback resultsCallback;
	private RetrofitSessionHandler sessionHandler;
	private int sleepTimer;
	private int maxRetries;
	private boolean zipCreated;
	/**
	 * Counts of retries used so far for result downloads and upload resends; they start at 0 and
	 * are only ever incremented.
	 */
	private int resultsDownloadCounter;
	private int sessionUploadCounter;
	// File path for tracker results in session folder
	private String trackerPath;
	// File path for movie in session folder
	private String moviePath;
	// File path for entire session folder
	private String folderPath;
	private Context context;
	private VTOSession mSession;
	public SessionStatusCallback statusCallback;
	
	public interface SessionStatusCallback {
		public void transportCompleted(VTOSession session);
	}
	private static String TAG = SessionUploadUtil.class.getSimpleName();

	public SessionUploadUtil(Context context, VTOSession sessionSetup) {
		this.sessionCallback = new SessionUploadCallback();
		this.resultsCallback = new ResultDownloadCallback();
		// Defaults are a 2500 ms wait between result download retries and 20 retries;
		// setRetryAndDelay overrides both.
		this.sleepTimer = 2500;
		this.maxRetries = 20;
		this.zipCreated = false;
		this.resultsDownloadCounter = 0;
		this.sessionUploadCounter = 0;
		this.context = context;
		this.folderPath = sessionSetup.folderPath;
		this.mSession = sessionSetup;
		this.sessionHandler = new RetrofitSessionHandler();
		
	}
	
	/**
	 * delay is in milliseconds and is passed to Thread.sleep before each download retry; retries
	 * limits download retries only, while upload resends use the fixed limit of 10.
	 */
	public void setRetryAndDelay (int retries, int delay) {
		this.maxRetries = retries;
		this.sleepTimer = delay;
	}
	
	/**
	 * Zips movie.mov and trackerResults.yaml from the session folder. On failure it sets status 5
	 * and reports at once, so callers should check didZipGetCreated before uploading.
	 */
	public void sessionZipper(String zipFileName) {
		this.zipPath = this.folderPath+"/"+zipFileName;
		this.moviePath = this.mSession.folderPath + "/movie.mov";
		this.trackerPath = this.mSession.folderPath + "/trackerResults.yaml";
		
		try {
			FileUtil.zip(new String[]{this.moviePath, this.trackerPath}, this.zipPath);
			VTOLogger.log("SessionUploadUtil", "Created session zip file successfully");
			this.zipCreated = true;
		} catch (IOException e) {			
			VTOLogger.log("SessionUploadUtil", "IOException: "+e.toString());
			this.mSession.status = 5;
			this.statusCallback.transportCompleted(this.mSession);
			this.zipCreated = false;
		}
		
	}
	
	/**
	 * True only after the most recent sessionZipper call succeeded; it starts as false.
	 */
	public boolean didZipGetCreated() {
		return this.zipCreated;
	}
	
	/**
	 * Sends the zip as application/zip, named after the session id. The reply arrives on
	 * sessionCallback, which starts the result download or resends the zip. zipPath must already
	 * be set by sessionZipper.
	 */
	public void uploadZipFile() {
		VTOLogger.log(TAG,
				"Start network " + Long.toString(System.currentTimeMillis()));
		TypedFile zipFile = new TypedFile("application/zip", new File(this.zipPath));
		this.sessionHandler.handler.uploadSession(zipFile, mSession.sessionId+".zip", this.sessionCallback);
	}
	
	/**
	 * The reply goes to resultsCallback; the log line records how many download retries have been
	 * used so far.
	 */
	public void getResultIpad () {
		this.sessionHandler.handler.downloadResultDotIpad(this.mSession.sessionId, "result.ipad", this.resultsCallback);
		VTOLogger.log(TAG,
				"Results fetch retry number " + Integer.toString(this.resultsDownloadCounter));
	}

	// Waits on a background thread before retrying the result download
	
	private class DelayDownloadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Runs off the main thread, so the sleepTimer wait does not block the UI; the new download
		 * request is issued after the wait.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// Give the server time to generate result.ipad
			try { 
			    Thread.sleep(sleepTimer, 0);
			}  catch(InterruptedException e){}
			
			getResultIpad();
			
			return null;
		}
	}

	// Callback for RetroFit to handle the server's reply to the session upload
	
	private class SessionUploadCallback implements Callback<Response> {

		@Override
		public void success(Response result, Response response) {
			// Upload accepted: the first result download starts immediately, with no delay.
			getResultIpad();			
			VTOLogger.log(TAG, "Session successfully uploaded to server");
			
		}

		@Override
		public void failure(RetrofitError error) {
			VTOLogger.log(TAG, "Session Upload failed."); // Not result.ipad error
		
			// Set upper retry limit
			
			if (sessionUploadCounter < 10) {
				// The counter is checked before it is incremented, so with a limit of 10 the zip
				// is sent at most 11 times in total before status 4 is reported.
				sessionUploadCounter++;
				uploadZipFile();
			} else {
				mSession.status = 4;
				VTOLogger.log(TAG, "Failed to upload session");
				statusCallback.transportCompleted(mSession);
			}
		}
		
	}
	
	private class ResultDownloadCallback implements Callback<Response> {
		
		@Override
		public void success(Response result, Response response) {				
			// Reads the response body as a TypedByteArray and hands its bytes to saveFileToDisk.
			byte[] fileAsBytes = ((TypedByteArray) result.getBody()).getBytes();
			File file = saveFileToDisk(fileAsBytes);
			// saveFileToDisk returns null on a write error, so this check separates a saved file
			// (status 1) from a failed save (status 3).
			if (file != null && file.exists()) {
				mSession.status = 1;
				VTOLogger.log(TAG, "Success, result.ipad retrieved from server and saved to disk");
				VTOLogger.log(TAG,
						"End network " + Long.toString(System.currentTimeMillis()));
			} else {
				mSession.status = 3;
				VTOLogger.log(TAG, "Failure, result.ipad failed to be retrieved from server and saved to disk");				
			}
			// Reports in both cases; the download chain ends here.
			statusCallback.transportCompleted(mSession);
		}

		@Override
		public void failure(RetrofitError error) {
			// getMessage can be null, e.g. for a network error without a message.
			VTOLogger.log(TAG, "Result.ipad download "+error.getMessage());
			// Counting works as it does for the upload: with maxRetries 20 there are at most 21
			// requests, each retry after a sleepTimer wait, before status 3 is reported.
			if (resultsDownloadCounter < maxRetries) {
				resultsDownloadCounter++;
				// A new task is created for each retry, since an AsyncTask instance can be
				// executed only once.
				new DelayDownloadTask().execute();
			} else {
				mSession.status = 3;
				VTOLogger.log(TAG, "Failure, result.ipad failed to be retrieved from server and saved to disk");
				statusCallback.transportCompleted(mSession);
			}
		}
		
	}
	
	/**
	 * Writes the bytes to result.ipad in the session folder, replacing any existing file. The
	 * stream is closed by try-with-resources. Returns null when the file cannot be opened or
	 * written.
	 */
	private File saveFileToDisk(byte[] fileAsBytes) {
		File ipadFile = new File(mSession.folderPath + "/result.ipad");
		try (FileOutputStream oStream = new FileOutputStream(ipadFile)) {
			FileUtil.writeBytesToFile(fileAsBytes, oStream);
		} catch (FileNotFoundException e) {
			VTOLogger.log(TAG, "Something went horribly wrong." +
			" result.ipad does not exist.");
			ipadFile = null;
		} catch (IOException e) {
			VTOLogger.log(TAG, "Something went horribly wrong." +
			" Could not write result.ipad to disk.");
			ipadFile = null;
		} 
		return ipadFile;
	}
	
	public void setStatusCallback(SessionStatusCallback callback) {
		statusCallback = callback;
	}
}
