/*
 * Builds a RectException either by copying code, message, rect and cause from another, or from a
 * MessageException plus a rect.
 */
package errors;

import android.graphics.Rect;

public class RectCopyException extends RectException {
  public RectCopyException(RectException e) {
    super(e.errorCode, e.message, e.rect, e.getCause());
  }

  public RectCopyException(MessageException e, Rect rect) {
    super(e, rect);
  }
}
