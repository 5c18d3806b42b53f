/*
 * Gives each download outcome a fixed numeric code and a string resource, and turns it into user
 * text or an error dialog. describe builds the text, and getMessage and createDialog both go
 * through it, so a change to its format reaches both. createDialog only builds the dialog, and the
 * caller must show it.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;

import jp.galnorex.kreader.android.epub.R;

/**
 * Result of a book download: the two completed states and the errors a download ends with. Each
 * has a code, shown in the error dialog's title, and a message.
 */
public enum DownloadError {
    /**
     * Codes run 0 to 19 in declaration order but are stored rather than taken from the ordinal, so
     * getCode stays the same if constants are moved. Some messages are shared: 5, 15 and 16 all
     * use the memory message, and both completed states use the completion text.
     */
    COMPLETED(0, R.string.download_completed),
    DOWNLOAD_FAILED(1, R.string.download_error_failed),
    NOT_FOUND(2, R.string.download_error_not_found),
    NETWORK_ERROR(3, R.string.network_error_message),
    AUTH_FAILED(4, R.string.download_error_auth_failed),
    MEMORY_NOT_ENOUGH(5, R.string.download_error_memory_not_enough),
    DOWNLOAD_CANCEL(6, R.string.download_error_cancel),
    SERVER_MAINTENANCE(7, R.string.server_maintenance_error),
    DRM_COMPLETED(8, R.string.download_completed),
    DRM_EXPIRED(9, R.string.download_error_drm_expired),
    LICENSEUNIT_DECODE_ERROR(10, R.string.download_error_license_unit),
    BOOK_LICENSE_UNIT_SAVE_ERROR(11, R.string.download_error_save),
    BOOK_CONTENTS_SAVE_ERROR(12, R.string.download_error_save),
    SKIN_CONTENTS_EXTRACT_ERROR(13, R.string.download_error_extract),
    EXTERNAL_STORAGE_NOT_MOUNT(14, R.string.download_error_storage_not_mounted),
    EXTERNAL_MEMORY_NOT_ENOUGH(15, R.string.download_error_memory_not_enough),
    CUSTOM_STORAGE_NOT_ENOUGH(16, R.string.download_error_memory_not_enough),
    SUBSCRIPTION_UPDATING(17, R.string.download_error_subscription_updating),
    SUBSCRIPTION_BOOK_DATA_NOT_FOUND(18, R.string.download_error_not_found),
    SUBSCRIPTION_AUTHORITY_ERROR(19, R.string.download_error_subscription_authority);

    private final int code;
    private final int messageId;

    DownloadError(int code, int messageId) {
        this.code = code;
        this.messageId = messageId;
    }

    public int getCode() {
        return code;
    }

    /**
     * The message, followed by the error code string when one was recorded for the book.
     */
    public String describe(Resources resources, String errorCode) {
        String message = resources.getString(messageId);
        // For a message "Failed" and errorCode "E12" this gives "Failed (E12)", and a null
        // errorCode gives "Failed" alone.
        return errorCode == null ? message : message + " (" + errorCode + ")";
    }

    public String getMessage(Resources resources, String errorCode) {
        return describe(resources, errorCode);
    }

    public AlertDialog createDialog(String errorCode, Activity activity) {
        // The title fills the download_error_4 format with the numeric code, and the OK button has
        // no listener, so a tap only dismisses the dialog.
        return new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.download_error_4, code))
                .setMessage(describe(activity.getResources(), errorCode))
                .setPositiveButton(R.string.alert_dialog_ok, null)
                .create();
    }
}
