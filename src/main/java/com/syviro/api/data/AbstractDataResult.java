/*
 * Base for Gson result wrappers; error holds any parsed error.
 */
package com.syviro.api.data;

public abstract class AbstractDataResult {
	public DataError error;
}
