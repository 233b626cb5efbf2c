/*
 * Wraps an org.json JSONObject with three lookup styles. Throwing getters go through require or
 * the library's getters. Default-taking getters treat a missing key and JSON null alike. Object
 * and array lookups give null. Values written by put are unwrapped, so nested wrappers are stored
 * as their org.json objects. FieldReader reaches the obj field directly for the same purpose.
 */
package com.fenneLin.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object over org.json. The get methods throw JsonException when the key is absent (but
 * getBoolean, which is false then); the opt methods give a default, and the object and array
 * lookups give null.
 */
public class JsonObjectWrapper {
	/**
	 * Package-private so FieldReader.unwrap can take it out when this object is nested into
	 * another.
	 */
	final JSONObject obj;

	public JsonObjectWrapper() {
		obj = new JSONObject();
	}

	public JsonObjectWrapper(String json) throws JsonException {
		try {
			obj = new JSONObject(json);
		} catch (JSONException e) {
			throw new JsonException(e.getMessage());
		}
	}

	JsonObjectWrapper(JSONObject obj) {
		this.obj = obj;
	}

	/**
	 * Treats an explicit JSON null like a missing key, so getString never returns "null" for a
	 * null value.
	 */
	private Object require(String key) throws JsonException {
		Object v = obj.opt(key);
		if (v == null || v == JSONObject.NULL)
			throw new JsonException("no value for " + key);
		return v;
	}

	public boolean hasKey(String key) {
		return obj.has(key);
	}

	public String getString(String key) throws JsonException {
		// Any value type is turned into text, so a number 5 gives "5".
		return String.valueOf(require(key));
	}

	public String getString(String key, String def) {
		Object v = obj.opt(key);
		// Missing key or JSON null gives def; any other value gives its text.
		return v == null || v == JSONObject.NULL ? def : String.valueOf(v);
	}

	public String getStringOrNull(String key) {
		return getString(key, null);
	}

	public String getStringOrEmpty(String key) {
		return getString(key, "");
	}

	public String optString(String key) {
		return getString(key, "");
	}

	public String optString(String key, String def) {
		return getString(key, def);
	}

	/** Settings text: never null, "" where the key is absent. */
	public String getSettingText(String key) {
		return getString(key, "");
	}

	public String getSetting(String key) {
		return getString(key, null);
	}

	/**
	 * Errors from the library's getInt, such as a missing key or a value it cannot read as an int,
	 * come out as JsonException.
	 */
	public int getInt(String key) throws JsonException {
		try {
			return obj.getInt(key);
		} catch (JSONException e) {
			throw new JsonException(e.getMessage());
		}
	}

	/**
	 * Boxes getInt's result, so it throws in the same cases and never returns null.
	 */
	public Integer getInteger(String key) throws JsonException {
		return getInt(key);
	}

	public int getInt(String key, int def) {
		return obj.optInt(key, def);
	}

	public int optInt(String key, int def) {
		return obj.optInt(key, def);
	}

	public int optInt(String key) {
		return obj.optInt(key, 0);
	}

	public int getIntValue(String key) {
		return obj.optInt(key, 0);
	}

	public long getLong(String key) throws JsonException {
		try {
			return obj.getLong(key);
		} catch (JSONException e) {
			throw new JsonException(e.getMessage());
		}
	}

	public long optLong(String key, long def) {
		return obj.optLong(key, def);
	}

	public long getLongValue(String key) {
		return obj.optLong(key, 0);
	}

	public double getDouble(String key) throws JsonException {
		try {
			return obj.getDouble(key);
		} catch (JSONException e) {
			throw new JsonException(e.getMessage());
		}
	}

	public double getDouble(String key, double def) {
		return obj.optDouble(key, def);
	}

	public double optDouble(String key, double def) {
		return obj.optDouble(key, def);
	}

	/** False where the key is absent; throws where the value is no boolean. */
	public boolean getBoolean(String key) throws JsonException {
		// has is true for a key holding JSON null, so such a key reaches the library's getBoolean
		// and throws rather than giving false.
		if (!obj.has(key))
			return false;
		try {
			return obj.getBoolean(key);
		} catch (JSONException e) {
			throw new JsonException(e.getMessage());
		}
	}

	public boolean getBoolean(String key, boolean def) {
		return obj.optBoolean(key, def);
	}

	public JsonObjectWrapper getObject(String key) throws JsonException {
		// A JSON null throws through require before the type check, and any other non-object value
		// throws here.
		Object v = require(key);
		if (!(v instanceof JSONObject))
			throw new JsonException(key + " is no object");
		return new JsonObjectWrapper((JSONObject) v);
	}

	public JsonObjectWrapper getJsonObject(String key) throws JsonException {
		return getObject(key);
	}

	public JsonObjectWrapper optObject(String key) {
		JSONObject v = obj.optJSONObject(key);
		return v == null ? null : new JsonObjectWrapper(v);
	}

	public FieldReader getArray(String key) {
		// Unlike getObject, this never throws: a missing or non-array value gives null.
		return optArray(key);
	}

	public FieldReader optArray(String key) {
		JSONArray v = obj.optJSONArray(key);
		return v == null ? null : new FieldReader(v);
	}

	public void put(String key, Object value) throws JsonException {
		try {
			// Unwraps first, so org.json receives a JSONObject or JSONArray rather than one of
			// these wrappers.
			obj.put(key, FieldReader.unwrap(value));
		} catch (JSONException e) {
			throw new JsonException(e.getMessage());
		}
	}

	@Override
	public String toString() {
		return obj.toString();
	}
}
