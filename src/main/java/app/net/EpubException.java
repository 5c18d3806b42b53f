/*
 * Root checked exception for this package. Besides a message and a cause, it can carry an API
 * result status or an integer code, and each of these is set by only one constructor.
 */
package app.net;

import app.sync.ApiResultCode;
import jp.galnorex.kreader.android.epub.support.DownloadError;

public class EpubException extends Exception {

    private DownloadError detail;

    private ApiResultCode status;

    /**
     * Boxed so that null means no code was given; only the (String, int) constructor sets it.
     */
    private Integer code;

    public EpubException() {
    }

    public EpubException(String detailMessage) {
        super(detailMessage);
    }

    public EpubException(String message, int code) {
        super(message);
        this.code = code;
    }

    public EpubException(String detailMessage, ApiResultCode status) {
        super(detailMessage);
        this.status = status;
    }

    public EpubException(String detailMessage, Throwable t) {
        super(detailMessage, t);
    }

    public EpubException(Throwable t) {
        super(t);
    }

    public DownloadError getDetail() {
        return detail;
    }

    public ApiResultCode getStatus() {
        return status;
    }

    public Integer getCode() {
        return code;
    }
}
