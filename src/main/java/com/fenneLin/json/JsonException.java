/*
 * Checked exception that carries only a message string.
 */
package com.fenneLin.json;

@SuppressWarnings("serial")
public class JsonException extends Exception {
	public JsonException(String msg) {
		super(msg);
	}
}
