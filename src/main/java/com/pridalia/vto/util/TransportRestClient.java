/*
 * Talks to the transport server over HTTP. uploadZip posts a session zip as multipart form data,
 * and pollLocation fetches the session result and writes it to resultTemp.ipad in the session
 * resource folder. Both build the URL from the transport base URL, a slash, the session name, an
 * underscore and a per-install id from id(). That id is created once and kept in shared
 * preferences. Each method returns a DataResult carrying the session name, the HTTP status and a
 * success flag.
 */
package com.pridalia.vto.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.pridalia.vto.VTOContextProvider;
import com.pridalia.vto.manager.VTOHttpManager;
import com.syviro.api.data.DataResult;
import com.syviro.api.http.HttpResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class TransportRestClient {
	
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    /**
     * Cached for the process after the first lookup; reads and writes happen inside the
     * synchronized id method.
     */
    private static String uniqueID = null;

	private static final String TAG = TransportRestClient.class.getSimpleName();
	
	private VTOHttpManager httpManager;
	
	public TransportRestClient()
	{
		httpManager = new VTOHttpManager();
	}

	public synchronized static String id(Context context) {
        if (uniqueID == null) {
        	// Without a context a fixed placeholder is returned and nothing is cached, so a later
        	// call with a context still loads or creates the real id.
        	if (context == null)
        		return "NOT-UNIQUE-ID";
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                // On first run a random UUID becomes the install id and is saved with commit,
                // which writes synchronously, so the same id is read back after a restart.
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.commit();
            }
        }
        return uniqueID;
    }
	public DataResult<String> uploadZip(TransportCompositeRequest request) {
		//Upload zip to transport
	    File localFile= new File(request.zipFileLocation);
		FileBody filebodyVideo = new FileBody(localFile, "application/zip");
		StringBody sessionBody = null;
		
		try {
			sessionBody = new StringBody(request.sessionName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		MultipartEntity reqEntity = new MultipartEntity();
		// The file part is named after the zip's file name; for example, a path ending in s1.zip
		// gives the part name s1.zip.
		reqEntity.addPart(Uri.fromFile(localFile).getLastPathSegment(), filebodyVideo);
		reqEntity.addPart("sessionID", sessionBody);
		
		DataResult<String> results = new DataResult<String>();
		results.data = request.sessionName;
		
		VTOLogger.log(TAG, "Uploading file "+request.zipFileLocation);
		StringBuffer postUrl = new StringBuffer();
		// Example: base B, session s1 and install id u give B/s1_u.
		postUrl.append(request.selectedTransportApiUrl).append("/").append(request.sessionName).append("_").append(
			id(VTOContextProvider.getContext()));
		VTOLogger.log(TAG, "Session post url "+postUrl.toString());
		// Only the multipart entity carries content, and the file and file name arguments are
		// passed as null and empty.
		HttpResult response = httpManager.postFile(postUrl.toString(), null, "", reqEntity);
		
		VTOLogger.log(TAG, "response: " + response.result);
		
		// Success means the status equals VTOResponseCode.SUCCESS; any other code is copied into
		// the result unchanged.
		if(response.statusCode == VTOResponseCode.SUCCESS.getCode())
		{
			results.statusCode = VTOResponseCode.SUCCESS.getCode();
			results.successful = true;
		}
		else
		{
			results.successful = false;
			results.statusCode = response.statusCode;
		}
		
		return results;
	}
	
	public DataResult<String> pollLocation(TransportCompositeRequest request)	{
		//Convert location to resource after polling transport
		DataResult<String> results = new DataResult<String>();
		results.data = request.sessionName;
		
		VTOLogger.log(TAG, "Polling location "+request.sessionResourcePath);
		
		StringBuffer pollUrl = new StringBuffer();
		pollUrl.append(request.selectedTransportApiUrl).append("/").append(request.sessionName).append("_").append(id(VTOContextProvider.getContext()));
		VTOLogger.log(TAG, "Session poll url "+pollUrl.toString());
		
		HttpResult response = httpManager.getJson(pollUrl.toString());
		VTOLogger.log(TAG, "response: " + response.result);
		
		// The body is written to resultTemp.ipad; a stream or write error makes the result
		// unsuccessful, with the bytes copied so far as its length.
		if(response.statusCode == VTOResponseCode.SUCCESS.getCode())
		{
			results.statusCode = VTOResponseCode.SUCCESS.getCode();
			results.successful = true;
			int fileSize = 0;
			try (InputStream is = response.stream;
					OutputStream os = new FileOutputStream(request.sessionResourcePath+"/resultTemp.ipad")) {
				// Copies the body in chunks of at most 1024 bytes while counting bytes, so a
				// 2500-byte body read as 1024 + 1024 + 452 ends with fileSize 2500.
				byte[] data = new byte[1024];
				int count;
				while ((count = is.read(data)) != -1) {
					os.write(data, 0, count);
					fileSize += count;
				}

				os.flush();
				
			} catch (IllegalStateException e) {
				e.printStackTrace();
				results.successful = false;
			} catch (IOException e) {
				e.printStackTrace();
				results.successful = false;
			}
			results.length = fileSize;
		}
		else
		{
			results.successful = false;
			results.statusCode = response.statusCode;
		}
		
		return results;
	}
}
