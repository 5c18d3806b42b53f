package app.optional;

public abstract class Preconditions
  {
  /**
   * Ensures the truth of an expression involving one or more parameters to the calling method.
   */
  public static void checkArgument(boolean expression, Object errorMessageObj)
    {
    if (!expression)
      {
      // A null message object becomes the text "null" through String.valueOf.
      throw new IllegalArgumentException(String.valueOf(errorMessageObj));
      }
    }
  
  /**
   * Ensures that an object reference passed as a parameter to the calling method is not null.
   */
  public static Object checkNotNull(Object reference)
    {
    if (null == reference)
      {
      throw new NullPointerException();
      }
    
    // The reference is returned so callers can check and assign in one expression.
    return reference;
    }
  
  }
