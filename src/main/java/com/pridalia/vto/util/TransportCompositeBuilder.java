/*
 * Acts as a data-request delegate. It casts each incoming request to a transport request and, by
 * its request type, forwards it to one TransportRestClient created with the builder. Both upload
 * types post the zip, and the poll type downloads the result.
 */
package com.pridalia.vto.util;

import com.syviro.api.data.AbstractDataRequest;
import com.syviro.api.data.DataResult;
import com.syviro.api.data.IDataRequestDelegate;

public class TransportCompositeBuilder implements IDataRequestDelegate {
	
	private static final String TAG = TransportCompositeBuilder.class.getSimpleName();
	
	private TransportRestClient transportRestClient;
	//pass request object to rest client and collect and return response to caller
	
	public TransportCompositeBuilder()
	{
		transportRestClient = new TransportRestClient();
	}
	
	@Override
	public <T> DataResult<T> execute(AbstractDataRequest dataRequest) {
		TransportCompositeRequest transportCompositeRequest = (TransportCompositeRequest) dataRequest;
		VTORequestType requestType = (VTORequestType) dataRequest.requestType;
		DataResult result = null;
		// Only the three transport types are handled; any other request type leaves result null,
		// which is returned to the caller.
		switch(requestType) {
		case TRANSPORT_UPLOAD_SCALE_ZIP:
			result = uploadScaleZip(transportCompositeRequest);
			break;
		case TRANSPORT_UPLOAD_CREATE_ZIP:
			result = uploadCreateZip(transportCompositeRequest);
			break;
		case TRANSPORT_POLL_LOCATION:
			result = pollLocation(transportCompositeRequest);
			break;
		}
		return result;
	}
	
	private DataResult<String> uploadScaleZip(TransportCompositeRequest request)
	{
		return transportRestClient.uploadZip(request);
	}
	
	/**
	 * Performs the same upload as the scale zip; the two differ only in the request type that led
	 * here.
	 */
	private DataResult<String> uploadCreateZip(TransportCompositeRequest request)
	{
		return transportRestClient.uploadZip(request);
	}
	
	private DataResult<String> pollLocation(TransportCompositeRequest request)
	{
		return transportRestClient.pollLocation(request);
	}
}
