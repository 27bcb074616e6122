/*
 * Error details as three strings, held in AbstractDataResult.error.
 */
package com.syviro.api.data;

public class DataError {
	public String code;
	public String description;
	public String domain;
}
