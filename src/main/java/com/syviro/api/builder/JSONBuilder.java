/*
 * Converts between JSON text and Java objects with Gson, building a new Gson with HTML escaping
 * disabled on every call. Each method prints and swallows any exception and returns null instead,
 * so callers must check for null. getListOfTypeForJson and getTypeForJson need the full generic
 * Type of the wrapper class, since the element type cannot be inferred from a Class.
 */
package com.syviro.api.builder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.syviro.api.data.GenericGsonListResult;
import com.syviro.api.data.GenericGsonResult;

import java.lang.reflect.Type;

public class JSONBuilder {
	public JSONBuilder() {
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getEntityForJson(String json, Class<T> clazz) {		
		Object result = null;
		
		try {
			result = getGSON().fromJson(json, clazz);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// The cast is unchecked, so a mismatched type shows up as a ClassCastException at the
		// caller, not here.
		return (T) result;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getEntityForJson(String json, Type classOfT) {
		Object result = null;
		
		try {
			result = getGSON().fromJson(json, classOfT);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return (T) result;
	}
	
	public <T> String getJsonForEntity(Object obj) {
		String result = null;
		
		try {
			result = getGSON().toJson(obj);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	public String getJsonForEntity(Object obj, Type classOfT) {
		String result = null;
		
		try {
			result = getGSON().toJson(obj, classOfT);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public <T> GenericGsonListResult<T> getListOfTypeForJson(String json, Type classOfT) {
		GenericGsonListResult<T> result = null;
		
		try {
			result = getGSON().fromJson(json, classOfT);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public <T> GenericGsonResult<T> getTypeForJson(String json, Type classOfT) {
		GenericGsonResult<T> result = null;
		
		try {
			result = getGSON().fromJson(json, classOfT);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	private Gson getGSON() {
		// With escaping disabled, characters such as <, > and & are written literally instead of
		// as unicode escapes.
		return new GsonBuilder().disableHtmlEscaping().create();
	}
}
