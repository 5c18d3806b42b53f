package jp.welvimex.android.pdfium;

/**
 * Raised when the native PDF library cannot be loaded.
 */
class NativeLoadException extends UnsatisfiedLinkError {
}
