/*
 * DELETE request that, unlike HttpDelete, can carry an entity body.
 */
package com.syviro.api.http;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
	@Override
	public String getMethod() {
		return "DELETE";
	}
}
