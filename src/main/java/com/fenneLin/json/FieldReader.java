/*
 * Wraps an org.json JSONArray, turning its checked JSONException into JsonException. Values
 * inserted here are unwrapped first, so this array holds only org.json values. Index inserts
 * rebuild the array rather than editing it in place, which replaces the arr field.
 */
package com.fenneLin.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON array over org.json. insert and insertAt/putAt at an index shift the later items back.
 */
public class FieldReader {
	/**
	 * Not final, because the index form of insert swaps in a rebuilt array.
	 */
	private JSONArray arr;

	public FieldReader() {
		arr = new JSONArray();
	}

	public FieldReader(String json) throws JsonException {
		try {
			arr = new JSONArray(json);
		} catch (JSONException e) {
			throw new JsonException(e.getMessage());
		}
	}

	FieldReader(JSONArray arr) {
		this.arr = arr;
	}

	/**
	 * Shared with JsonObjectWrapper.put. Any value that is not a wrapper is returned unchanged.
	 */
	static Object unwrap(Object value) {
		if (value instanceof JsonObjectWrapper)
			return ((JsonObjectWrapper) value).obj;
		if (value instanceof FieldReader)
			return ((FieldReader) value).arr;
		return value;
	}

	public int size() {
		return arr.length();
	}

	public int length() {
		return arr.length();
	}

	public JsonObjectWrapper getObject(int index) throws JsonException {
		try {
			return new JsonObjectWrapper(arr.getJSONObject(index));
		} catch (JSONException e) {
			throw new JsonException(e.getMessage());
		}
	}

	/** Null where the item is no object. */
	public JsonObjectWrapper getObjectAt(int index) {
		JSONObject o = arr.optJSONObject(index);
		return o == null ? null : new JsonObjectWrapper(o);
	}

	public int getInt(int index) throws JsonException {
		try {
			return arr.getInt(index);
		} catch (JSONException e) {
			throw new JsonException(e.getMessage());
		}
	}

	/**
	 * Unlike optString, this throws where the library's get throws, for example for an index past
	 * the end. Numbers and nested values come back as their text.
	 */
	public String getString(int index) throws JsonException {
		try {
			return String.valueOf(arr.get(index));
		} catch (JSONException e) {
			throw new JsonException(e.getMessage());
		}
	}

	public String optString(int index) {
		return arr.optString(index);
	}

	public String optString(int index, String def) {
		return arr.optString(index, def);
	}

	public void insert(Object value) {
		arr.put(unwrap(value));
	}

	/**
	 * Copies every item into a new array and puts value in front of the item at index. For [a,b]:
	 * insert(1,x) gives [a,x,b], and insert(2,x) gives [a,b,x]. The "|| i == index" lets the loop
	 * reach index when it equals the length, which appends.
	 */
	public void insert(int index, Object value) {
		JSONArray out = new JSONArray();
		for (int i = 0; i < arr.length() || i == index; i++) {
			if (i == index)
				out.put(unwrap(value));
			if (i < arr.length())
				out.put(arr.opt(i));
		}
		arr = out;
	}

	public void insertAt(int index, Object value) {
		insert(index, value);
	}

	public void putAt(int index, Object value) {
		insert(index, value);
	}

	public void remove(int index) {
		arr.remove(index);
	}

	@Override
	public String toString() {
		return arr.toString();
	}
}
