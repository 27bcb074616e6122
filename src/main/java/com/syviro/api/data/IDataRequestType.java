package com.syviro.api.data;

/**
 * Only tags a request's kind; held in the transient requestType field.
 */
public interface IDataRequestType {
    // Marker interface
}
