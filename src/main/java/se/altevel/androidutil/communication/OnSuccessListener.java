/*
 * Error callback plus a success callback that receives no result data.
 */
package se.altevel.androidutil.communication;

public interface OnSuccessListener extends OnErrorListener {

	public void onSuccess();
}
