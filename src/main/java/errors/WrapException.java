/*
 * MessageException subtype produced by wrapFatal, which follows the same rules as
 * MessageException.wrap.
 */
package errors;

public class WrapException extends MessageException {
  public WrapException(int errorCode, String message) {
    this(errorCode, message, null);
  }

  public WrapException(int errorCode, String message, Throwable cause) {
    super(errorCode, message, cause);
  }

  public WrapException(MessageException e) {
    // Copies code, message and cause from e; e itself is not kept as the cause.
    super(e.errorCode, e.message, e.getCause());
  }

  /**
   * An existing WrapException is returned as is. Another MessageException is converted, and the
   * new message is dropped. An OutOfMemoryError gives code 1, and anything else gives code 999999.
   */
  public static WrapException wrapFatal(String message, Throwable e) {
    if (e instanceof WrapException) {
      return (WrapException) e;
    } else if (e instanceof MessageException) {
      return new WrapException((MessageException) e);
    } else if (e instanceof OutOfMemoryError) {
      return new WrapException(1, message, e);
    }
    return new WrapException(999_999, message, e);
  }
}
