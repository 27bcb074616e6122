/*
 * Downloads a session's results on a background thread through VideoUploadManager and hands the
 * returned string to a Handler as Message.obj on the main thread.
 */
package com.pridalia.vto.async;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.pridalia.vto.manager.VideoUploadManager;

public class DownloadResultsTask extends AsyncTask<String,Void,String>{

	private String session;
	private Handler handler;
	private String localPath;
	private String fileName;

	public DownloadResultsTask(String session, String path, String fileName, Handler handler) {
		this.session = session;
		this.handler = handler;
		this.localPath = path;
		this.fileName = fileName;
	}

	@Override
	protected String doInBackground(String... params) {

		// The execute() arguments are ignored; all inputs come from the constructor.
		return new VideoUploadManager().downloadResults("http://",session,localPath, fileName);
	}
	
	@Override
	protected void onPostExecute(String result) {
		Message msg = new Message();
		msg.obj = result;
		if (handler != null)
			handler.sendMessage(msg);
	}
}
