/*
 * Callback contract through which an implementer receives one string result.
 */
package com.app.lgtregistration;

public interface AsyncTaskComplete {
	void processFinish(String output);
}
