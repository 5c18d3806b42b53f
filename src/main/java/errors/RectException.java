/*
 * Attaches an android.graphics.Rect to a MessageException. The wrapping constructor copies mE's
 * code, message and cause, and it does not chain mE itself.
 */
package errors;

import android.graphics.Rect;

public class RectException extends MessageException {
  public final Rect rect;

  public RectException(MessageException mE, Rect r) {
    this(mE.errorCode, mE.message, r, mE.getCause());
  }

  public RectException(int code, String msg, Rect r, Throwable e) {
    super(code, msg, e);
    this.rect = r;
  }
}
