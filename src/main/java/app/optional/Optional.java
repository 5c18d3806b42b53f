package app.optional;

import java.io.Serializable;

/**
 * Abstract wrapper for possibly nullable objects.
 */
public abstract class Optional implements Serializable
  {
  /**
   * The constructor is package-private, so only classes in this package can subclass Optional.
   */
  Optional()
    { }

  public static Optional absent()
    {
    return AbsentOptional.instance();
    }

  /**
   * Wraps the object, or returns the absent instance when it is null.
   */
  public static Optional of(Object object)
    {
    // Null maps to the shared absent instance rather than to a Present around null.
    if (object == null)
      {
      return absent();
      }
    return new Present(object);
    }
  
  public abstract Object get();
  public abstract boolean isPresent();
  public abstract Object orNull();
  }
