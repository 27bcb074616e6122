/*
 * Uploads one file for a session in the background through VideoUploadManager and posts the
 * returned string to a Handler as Message.obj once it finishes.
 */
package com.pridalia.vto.async;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.pridalia.vto.manager.VideoUploadManager;

public class FileUploadTask extends AsyncTask<String, Void, String> {

	private String filename;
	private Handler handler;
	private String session;

	public FileUploadTask(String filename, String session, Handler handler) {
		this.filename = filename;
		this.handler = handler;
		this.session = session;
	}

	@Override
	protected String doInBackground(String... params) {
		// Arguments passed to execute() are not used, and the third upload argument is always
		// empty.
		return new VideoUploadManager().uploadFile(filename,session,"");
	}
	
	@Override
	protected void onPostExecute(String result) {
		Message msg = new Message();
		msg.obj = result;
		if (handler != null)
			handler.sendMessage(msg);
	}


}
