/*
 * A callback that receives one answer per request, matched by its id.
 */
package com.fenneLin.listener;

/**
 * Receives the answer to a request: its id, a result code (0 = ok), the result and any extras.
 */
public interface DataListener {
	boolean OnNewDataArrived(int id, int code, Object result, Object... extras);
}
