/*
 * Transient fields keep the request type and delegate out of Gson output.
 */
package com.syviro.api.data;

public class AbstractDataRequest {
	public transient IDataRequestType requestType;
	public transient IDataRequestDelegate requestDelegate;
}
