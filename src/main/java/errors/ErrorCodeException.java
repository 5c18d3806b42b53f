/*
 * Checked exception that carries a numeric code, which also forms its message as "errorCode=" plus
 * the code. Only codes 1501 and 5001 count as recoverable.
 */
package errors;

public class ErrorCodeException extends Exception {
  public final int errorCode;

  public ErrorCodeException(int code) {
    this(code, null);
  }

  public ErrorCodeException(int code, Throwable e) {
    super("errorCode=" + code, e);
    this.errorCode = code;
  }

  public static boolean isRecoverableCode(int code) {
    return (code == 1501) || (code == 5001);
  }

  public boolean isRecoverable() {
    return isRecoverableCode(errorCode);
  }
}
