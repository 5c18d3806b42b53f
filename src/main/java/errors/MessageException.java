/*
 * Adds a message field beside the inherited "errorCode=" text.
 */
package errors;

public class MessageException extends ErrorCodeException {
  public final String message;

  public MessageException(int code, String message) {
    this(code, message, null);
  }

  public MessageException(int code, String message, Throwable cause) {
    super(code, cause);
    this.message = message;
  }

  /**
   * An existing MessageException is returned unchanged, and the new message is dropped. An
   * OutOfMemoryError becomes code 1 and anything else becomes code 999999, with e kept as the
   * cause.
   */
  public static MessageException wrap(String message, Throwable e) {
    if (e instanceof MessageException) {
      return (MessageException) e;
    } else if (e instanceof OutOfMemoryError) {
      return new MessageException(1, message, e);
    }
    return new MessageException(999_999, message, e);
  }
}
