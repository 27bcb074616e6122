/*
 * Implements the library's HTTP calls on top of AbstractHttpManager. Each public JSON method
 * forwards to the matching string helper with the session id, or with null when none is given.
 * postFile goes through the multipart helper and never sends a session id. The protected overrides
 * give each kind of request its Accept header, and add a bearer token only for a non-empty id.
 * They also buffer every response body and log its status.
 */
package com.pridalia.vto.manager;

import com.pridalia.vto.util.IHttpManager;
import com.pridalia.vto.util.VTOLogger;
import com.syviro.api.http.AbstractHttpManager;
import com.syviro.api.http.HttpResult;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The library's HTTP client: JSON and multipart requests over AbstractHttpManager; a session id,
 * when given, goes along as a bearer token.
 */
public class VTOHttpManager extends AbstractHttpManager implements IHttpManager {

    private static final String TAG = VTOHttpManager.class.getSimpleName();

    private static final String ACCEPT_JSON = "application/json";
    /** Transport answers a poll with the session result, other transport calls with JSON. */
    private static final String ACCEPT_TRANSPORT = "application/result.ipad, application/json";

    @Override
    public HttpResult getJson(String url) {
        // A null session id leads setupRequest to leave out the Authorization header.
        return getString(url, null);
    }

    @Override
    public HttpResult getJson(String url, String sessionId) {
        return getString(url, sessionId);
    }

    @Override
    public HttpResult postJson(String url, String json) {
        return postString(url, json, null);
    }

    @Override
    public HttpResult postJson(String url, String json, String sessionId) {
        return postString(url, json, sessionId);
    }

    @Override
    public HttpResult putJson(String url, String json) {
        return putString(url, json, null);
    }

    @Override
    public HttpResult putJson(String url, String json, String sessionId) {
        return putString(url, json, sessionId);
    }

    @Override
    public HttpResult postFile(String url, File file, String fileName, MultipartEntity multipartEntity) {
        // With a null file, the entity is posted with only the parts the caller already added;
        // fileName becomes the part's form name.
        if (file != null) {
            multipartEntity.addPart(fileName, new FileBody(file));
        }
        return postMultipart(url, multipartEntity, null);
    }

    @Override
    protected void setupTransportRequest(HttpRequestBase request) {
        // Lists both media types, so the server may answer with either the session result or JSON.
        request.setHeader("Accept", ACCEPT_TRANSPORT);
    }

    @Override
    protected void setupDirectorRequest(HttpRequestBase request) {
        request.setHeader("Accept", ACCEPT_JSON);
    }

    @Override
    protected void setupPaypalRequest(HttpRequestBase request) {
        request.setHeader("Accept", ACCEPT_JSON);
    }

    @Override
    protected void setupRequest(HttpRequestBase request, String tokenID) {
        request.setHeader("Accept", ACCEPT_JSON);
        // Both null and empty ids skip the header; an id of "abc" produces "Authorization: Bearer
        // abc".
        if (tokenID != null && !tokenID.isEmpty()) {
            request.setHeader("Authorization", "Bearer " + tokenID);
        }
    }

    @Override
    protected void processResponse(HttpResponse response, HttpResult httpResult) {
        VTOLogger.log(TAG, "Response status: " + response.getStatusLine());
        // doRequest shuts the connection down before the caller reads a result.ipad stream, so the body is kept
        if (response.getEntity() != null) {
            try {
                // BufferedHttpEntity reads a non-repeatable body fully into memory, so callers can
                // still read it after the connection closes. If that read fails, the response
                // keeps its original, unbuffered entity.
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            } catch (IOException e) {
                VTOLogger.log(TAG, "Response body unread: " + e.getMessage());
            }
        }
    }

    @Override
    protected DefaultHttpClient createHttpClient() {
        return new DefaultHttpClient();
    }
}
