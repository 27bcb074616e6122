/*
 * Sends GET, PUT, DELETE and POST requests with the Apache HTTP client and packs each reply into
 * an HttpResult. Every public method only builds the request body and hands it to doRequest.
 * doRequest gets a new client from the subclass, sets a user agent, and picks one setup hook by
 * matching the URL. It then executes the request, reads the reply, and shuts the client's
 * connection manager down. Subclasses supply the client, the header hooks and processResponse,
 * which sees the response before its body is read. After any caught exception, statusCode is -1;
 * otherwise it holds the HTTP status.
 */
package com.syviro.api.http;

import com.pridalia.vto.util.VTOConstants;
import com.pridalia.vto.util.VTOLogger;
import com.syviro.util.AndroidUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class AbstractHttpManager {
	private final static String TAG = AbstractHttpManager.class.getName();
	
	public HttpResult getString(String url, String tokenID) {
		return doRequest(new HttpGet(), url, tokenID);
	}
	
	public HttpResult putString(String url, String tokenID) {
		return doRequest(new HttpPut(), url, tokenID);
	}
	
	public HttpResult putString(String url, String content, String tokenID) {
		HttpPut request = new HttpPut();
		
		try {
			// content must be non-null, since only the encoding exception is caught here;
			// surrounding whitespace is trimmed before sending.
			request.setEntity(new StringEntity(content.trim(), "UTF-8"));// this is where the json string is put inside the put request
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return doRequest(request, url, tokenID);
	}

	public HttpResult deleteString(String url, String tokenID) {
		return doRequest(new HttpDelete(), url, tokenID);
	}

	public HttpResult deleteString(String url, String content, String tokenID) {
		// HttpDelete cannot carry an entity, so this entity-capable subclass is used; null or
		// empty content sends no body.
		HttpDeleteWithBody request = new HttpDeleteWithBody();

		try {
			if (content != null && !content.isEmpty()) {
				request.setEntity(new StringEntity(content.trim(), "UTF-8"));	// this is where the json string is put inside the delete request
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return doRequest(request, url, tokenID);
	}

	public HttpResult postString(String url, String content, String tokenID) {
		HttpPost request = new HttpPost();
		
		try {
			if(content != null) {			
				request.setEntity(new StringEntity(content.trim(), "UTF-8"));// this is where the json string is put inside the post request
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return doRequest(request, url, tokenID);
	}
	
	public HttpResult postMultipart(String url, Map<String, ContentBody> parts, String tokenID) {
		HttpPost request = new HttpPost();
		
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		
		// Each map entry becomes one part named by its key.
		Iterator<Map.Entry<String, ContentBody>> it = parts.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,ContentBody> entry = it.next();
			entity.addPart(entry.getKey(), entry.getValue());
		}		
		request.setEntity(entity);
		
		return doRequest(request, url, tokenID);
	}
	
	public HttpResult postMultipart(String url, MultipartEntity entity, String tokenID) {
		HttpPost request = new HttpPost();
		request.setEntity(entity);
		return doRequest(request, url, tokenID);
	}
	
	public HttpResult postNameValuePairs(String url, Map<String, String> content, String tokenID) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		
		// Each map entry becomes one form-encoded field, in the map's iteration order.
		for (Entry<String, String> entry : content.entrySet()) {
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		
		HttpPost request = new HttpPost();
		
		try {
			if(content != null) {
				UrlEncodedFormEntity body = new UrlEncodedFormEntity(params);
				request.setEntity(body);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return doRequest(request, url, tokenID);
	}
	
	public HttpResult postByteArray(String url, byte[] content, String tokenID) {
		HttpPost request = new HttpPost();
		
		// With null content the POST goes out with no body.
		if(content != null) {
			ByteArrayEntity entity = new ByteArrayEntity(content);
			request.setEntity(entity);
		}
		
		return doRequest(request, url, tokenID);
	}
	
	/**
	 * Header hooks for each kind of endpoint; doRequest calls exactly one of these or
	 * setupRequest, chosen from the URL, before executing.
	 */
	protected abstract void setupTransportRequest(HttpRequestBase request);
	protected abstract void setupDirectorRequest(HttpRequestBase request);

	protected abstract void setupPaypalRequest(HttpRequestBase request);

	/**
	 * Hook for URLs that match no other branch; the only one that receives the token.
	 */
	protected abstract void setupRequest(HttpRequestBase request, String tokenID);
	
	/**
	 * Gets a new HttpResult before the body is read; getHttpResult always overwrites result and
	 * statusCode set here afterwards.
	 */
	protected abstract void processResponse(HttpResponse response, HttpResult httpResult);
	
	/**
	 * Called once per request; doRequest shuts down the client's connection manager afterwards, so
	 * each client serves a single request.
	 */
	protected abstract DefaultHttpClient createHttpClient();

    /**
     * Sets a 10-second connect timeout, used by the PayPal and default branches. Transport URLs
     * get 30 seconds instead, and director URLs keep whatever the client was created with.
     */
    private void setupDefaultTimeoutsForClient(DefaultHttpClient client) {
        HttpParams httpParameters = client.getParams();
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        client.setParams(httpParameters);
    }

	private HttpResult doRequest(HttpRequestBase request, String url, String tokenID) {
		// On success, getHttpResult replaces this result. After any caught exception, the current
		// result gets statusCode -1.
		HttpResult httpResult = new HttpResult();
		
		DefaultHttpClient httpClient = createHttpClient();
		
		// Construct the user agent string
		String userAgent = String.format(Locale.US, "%s/%s (%s, Android %s, %s, Scale/%f)", AndroidUtils.getPackageName(), AndroidUtils.getVersionName(), AndroidUtils.getUnknownString(), AndroidUtils.getAndroidSdkVersion(), AndroidUtils.getDeviceName(), AndroidUtils.getScreenDensity());
		// Set on the client's parameters, so it applies to whatever this client executes.
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
		
		try {
			// strip whitespaces from the URL before transporting
			request.setURI(URI.create(url.trim()));
							
			// What type of request is this?
			String lowerCaseURL = url.toLowerCase();
			// Matching is by substring of the lower-cased URL, tested in this order, so a URL
			// containing both VTOTransport and VTODirector takes the transport branch.
			if (lowerCaseURL.contains("VTOTransport".toLowerCase())) {
				setupTransportRequest(request);
				
				// Set a higher timeout for connection (default is 10 seconds)
				HttpParams httpParameters = httpClient.getParams();
		  		int timeoutConnection = 30000;
		  		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		  		httpClient.setParams(httpParameters);
			} else if (lowerCaseURL.contains("VTODirector".toLowerCase())) {
				setupDirectorRequest(request);
			} else if (VTOConstants.PAYPAL_ENDPOINT_URL != null && !VTOConstants.PAYPAL_ENDPOINT_URL.isEmpty() && lowerCaseURL.contains(VTOConstants.PAYPAL_ENDPOINT_URL.toLowerCase())) {
				setupPaypalRequest(request);
                setupDefaultTimeoutsForClient(httpClient);
			} else {
				setupRequest(request, tokenID);
                setupDefaultTimeoutsForClient(httpClient);
			}
			
			VTOLogger.log(TAG, "Beginning New Request");
			for (Header header : request.getAllHeaders()) {
				// Header values may carry session tokens, so only names are logged
				VTOLogger.log(TAG, "Request HTTP header: " + header.getName());
			}
			
			// Execute the request!
			VTOLogger.log(TAG, "Request URL: " + lowerCaseURL); 
			
			// Any exception thrown from here through reading the body lands in a catch below,
			// which shuts the client down and sets statusCode to -1.
			HttpResponse httpResponse = httpClient.execute(request);
			
			httpResult = getHttpResult(httpResponse);
			
			// Runs after getHttpResult so a string body has been fully read before the connection
			// manager is shut down.
			httpClient.getConnectionManager().shutdown();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			
			httpClient.getConnectionManager().shutdown();
			httpResult.statusCode = -1;
		} catch (IOException e) {
			e.printStackTrace();
			
			httpClient.getConnectionManager().shutdown();
			httpResult.statusCode = -1;
		} catch (Exception e) {
			e.printStackTrace();
			
			httpClient.getConnectionManager().shutdown();
			httpResult.statusCode = -1;
		}
		return httpResult;
	}
	
	/**
	 * Builds a new HttpResult in order: processResponse, then the mime type, the encoding, and the
	 * body. The body is read as a string, except for application/result.ipad, where the raw stream
	 * is stored and result is set empty.
	 */
	private HttpResult getHttpResult(HttpResponse httpResponse) throws ParseException, IOException {
		HttpResult httpResult = new HttpResult();
		processResponse(httpResponse, httpResult);
		
		String httpString = null;
		
		Header httpHeader = httpResponse.getFirstHeader("Content-Encoding");
		
		HttpEntity responseEntity = httpResponse.getEntity();
		if (responseEntity != null) {
			Header contentType = httpResponse.getEntity().getContentType();
			String mimeType = null;
			
			if (contentType != null && contentType.getValue() != null) {
				// Keeps only the part before the first semicolon: "application/json;
				// charset=utf-8" becomes "application/json".
				mimeType = contentType.getValue().split(";")[0].trim();
				httpResult.mimeType = mimeType;
			}
			
			InputStream is = httpResponse.getEntity().getContent();
			
			// record the content encoding
			if (httpHeader != null) {
				httpResult.encoding = httpHeader.getValue();
				// Only gzip is decoded; any other encoding is recorded, but the bytes are read as
				// received.
				if (httpHeader.getValue().equalsIgnoreCase("gzip")) {
					// If we received gzip data, decompress it
					is = new GZIPInputStream(is);
				}
			}
			
			if (mimeType != null && mimeType.contains("application/result.ipad")) {
				// iPad mime-type: store the raw input stream and let the
				// caller handle it.
				httpResult.stream = is;
				httpString = "";
			} else {
				// Otherwise get the response as a string...
				httpString = IOUtils.toString(is);
			}
		}
		
		// Stays null when the response has no entity.
		httpResult.result = httpString;
		// 0 when the response has no status line.
		httpResult.statusCode = (httpResponse.getStatusLine() != null) ? httpResponse.getStatusLine().getStatusCode() : 0;
		
		return httpResult;
	}
}
