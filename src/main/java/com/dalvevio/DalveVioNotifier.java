/*
 * Callback for the outcome of a mission submission: success or failure.
 */
package com.dalvevio;

public interface DalveVioNotifier {

	public void connectSuccess();

	public void connectFailure();

}
