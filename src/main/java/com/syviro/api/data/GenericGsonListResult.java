/*
 * Gson wrapper whose list payload sits under result.value.
 */
package com.syviro.api.data;

import java.util.List;

public class GenericGsonListResult<T> extends AbstractDataResult {
	public Result<T> result;
	
	public static class Result<T> {
		public List<T> value;
	}
}
