/*
 * The request kinds passed on as IDataRequestType values: two zip uploads and one location poll.
 */
package com.pridalia.vto.util;

import com.syviro.api.data.IDataRequestType;

/**
 * The transport requests TransportCompositeBuilder dispatches.
 */
public enum VTORequestType implements IDataRequestType {
    TRANSPORT_UPLOAD_SCALE_ZIP,
    TRANSPORT_UPLOAD_CREATE_ZIP,
    TRANSPORT_POLL_LOCATION
}
