/*
 * Gson wrapper whose single payload sits under result.
 */
package com.syviro.api.data;

public class GenericGsonResult<T> extends AbstractDataResult {
	public T result;
}
