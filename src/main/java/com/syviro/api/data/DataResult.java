/*
 * Outcome of a data request: status fields plus a typed payload.
 */
package com.syviro.api.data;

public class DataResult<T> {
	public boolean successful;
	
	public String messageCode;
	public String message;
    public int statusCode;
	public int length;
	
	public T data;

	/**
	 * Returns the second colon-separated piece: "E1:Not found" gives "Not found", "a:b:c" gives
	 * "b"; otherwise message is unchanged.
	 */
	public String displayMessage() {
		String value = message;
		if (value != null && !value.isEmpty()) {
			if (value.contains(":")) {
				String[] messageComponents = value.split(":");
				if (messageComponents != null && messageComponents.length > 1) {
					value = messageComponents[1];
				}
			}
		}
		
		return value;
	}
}
