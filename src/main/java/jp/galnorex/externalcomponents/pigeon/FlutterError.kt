package jp.galnorex.externalcomponents.pigeon

/**
 * Error class for passing custom error details to Flutter via a thrown PlatformException.
 */
class FlutterError (
    /** The error code.  */
    val code: String,
    /** The error message.  */
    override val message: String? = null,
    /** The error details. Must be a datatype supported by the api codec.  */
    val details: Any? = null
) : Throwable()
