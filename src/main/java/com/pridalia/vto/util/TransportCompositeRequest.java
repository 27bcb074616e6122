/*
 * Carries the transport request fields, all marked transient, so serializers that honour that
 * modifier, such as Java serialization, leave them out.
 */
package com.pridalia.vto.util;

import com.syviro.api.data.AbstractDataRequest;

public class TransportCompositeRequest extends AbstractDataRequest {
	public transient String uploadFileName;
	public transient String zipFileLocation;
	public transient String sessionName;
	public transient String selectedTransportApiUrl;
	public transient String sessionResourcePath;
}
