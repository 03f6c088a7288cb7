/*
 * Error callback extended with a success notification that takes no arguments.
 */
package se.altevel.androidutil.communication;

public interface OnResponseListener extends OnErrorListener {

	public void onSuccess();
}
