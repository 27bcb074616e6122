/*
 * Declares a contract for HTTP calls: JSON GET, POST and PUT, each also overloaded with a session
 * id, plus a multipart file POST, every one returning an HttpResult.
 */
package com.pridalia.vto.util;

import com.syviro.api.http.HttpResult;

import java.io.File;

import org.apache.http.entity.mime.MultipartEntity;

public interface IHttpManager {
	public HttpResult getJson(String url);
	public HttpResult getJson(String url, String sessionId);
	public HttpResult postJson(String url, String json);
	public HttpResult postJson(String url, String json, String sessionId);
	public HttpResult putJson(String url, String json);
	public HttpResult putJson(String url, String json, String sessionId);
	public HttpResult postFile(String url, File file, String fileName, MultipartEntity multipartEntity);
}
