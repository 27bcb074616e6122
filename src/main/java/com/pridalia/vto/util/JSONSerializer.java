package com.pridalia.vto.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONSerializer {

	/**
	 * 
	 * This method serializes the float array into a JSON string using the keys
	 * String array. Each value is stored as a number under the key at the same index.
	 * 
	 * Example:
	 * <code>
	 *  String[] keys = {"a", "b"};
	 *  float[] values = {1.5f, 2.5f};
	 *  String jsonString = JSONSerializer.floatArraySerializer(keys, values);
	 *  // gives {"a":1.5,"b":2.5}
	 * </code>
	 * 
	 * @param keys
	 * @param values
	 * @return the JSON string, or null if there are fewer keys than values
	 */
	public static String floatArraySerializer(String[] keys, float[] values) {
		String result = null;
		// Extra keys are allowed and ignored; only fewer keys than values is rejected.
		if(keys.length < values.length) {
			VTOLogger.log("JSONSerializer", "keys.length < values.length");
		}
		else {
			JSONObject jsonObject = new JSONObject();
			for (int i = 0; i < values.length; i++)
			{
				// A failed put is silently skipped, so that key is left out of the result.
				try {
					jsonObject.put(keys[i], values[i]);
				} catch (JSONException e) {
					
				}
			}
			result = jsonObject.toString();
		}
		return result;
	}

	/**
	 * 
	 * This method deserializes the JSON string into a float array using the
	 * keys String array
	 * 
	 * Example:
	 * <code>
	 *  String jsonString = "{\"a\":1.5,\"b\":2.5}";
	 *  String[] keys = {"a", "b"};
	 *  float[] values = JSONSerializer.floatArrayDeserializer(keys, jsonString);
	 *  // gives [1.5, 2.5]
	 * </code>
	 * 
	 * @param keys
	 * @param json
	 * @return the values, or null if the JSON string is invalid
	 */
	public static float[] floatArrayDeserializer(String keys[], String json) {
		// Result length follows keys, not the JSON, so extra JSON fields are ignored.
		float[] valuesArray = new float[keys.length];
		try {
			JSONObject jsonObject = new JSONObject(json);
			for (int i = 0; i < keys.length; i++)
			{
				// A missing or non-numeric key throws and makes the whole result null, not a
				// partial array.
				valuesArray[i] = Float.valueOf(String.valueOf(jsonObject.getDouble(keys[i])));
			}
		} catch (JSONException e) {
			VTOLogger.log("JSONSerializer", "json String invalid");
			valuesArray = null;
		}
		return valuesArray;
	}
}
