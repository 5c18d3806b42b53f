/*
 * Upload outcomes, each with a fixed integer code, 0 to 3 in declaration order.
 */
package app.analytics;

public enum UploadResult {
	UNKNOWN(0),
    SUCCESS(1),
    FAILURE(2),
    BACKOFF(3);
	
	private final int code;
	
	private UploadResult(int rc) {
		code = rc;
	}

    public final int getCode() {
        return code;
    }
}
