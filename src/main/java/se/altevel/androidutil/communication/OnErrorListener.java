/*
 * Callback for failed requests. Its enum lists the HTTP status codes it knows, plus codes from 600
 * up for parse, network, parameter, unknown and caching failures.
 */
package se.altevel.androidutil.communication;

public interface OnErrorListener {

	/*
	 * HTTP error code definitions
	 */
	public enum Error {
		ERROR_400(400), ERROR_401(401), ERROR_403(403), ERROR_404(404), ERROR_405(
				405), ERROR_410(410), ERROR_500(500), ERROR_501(501), ERROR_503(
				503), JSON_PARSE_DATA(600), NETWORK(601), MALFORMED_PARAMETERS(
				602), UNKNOWN_ERROR(603), CACHING_DATA(640);

		private int errorCode;

		public int getErrorCode() {
			return errorCode;
		}

		private Error(int errorCode) {
			this.errorCode = errorCode;
		}

		/**
		 * Linear search over the constants; a code with no constant, e.g. 402, returns null.
		 */
		public static Error get(int errorCode) {
			for (Error error : values()) {
				if (error.errorCode == errorCode) {
					return error;
				}
			}
			return null;
		}
	}

	public void onError(String message, Error error);
}
