/*
 * Runs a request and returns its DataResult; the caller picks T.
 */
package com.syviro.api.data;

public interface IDataRequestDelegate {
	public <T> DataResult<T> execute(AbstractDataRequest request);
}
