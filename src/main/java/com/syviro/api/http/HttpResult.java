/*
 * Response holder filled by AbstractHttpManager; statusCode -1 marks a failed request.
 */
package com.syviro.api.http;

import java.io.InputStream;

public class HttpResult {
	public String result;
	public InputStream stream;
	public String mimeType;
	public String encoding;
	public int statusCode;
}
