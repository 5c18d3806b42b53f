/*
 * Wraps a value for Optional.of, which returns the absent instance for null, so a Present built
 * that way never holds null. equals, hashCode and toString all use the wrapped value.
 */
package app.optional;

final class Present extends Optional
  {
  private final Object reference;
  
  Present(Object reference)
    {
    this.reference = reference;
    }
  
  @Override public Object get()
    {
    return this.reference;
    }
  
  @Override public boolean isPresent()
    {
    return true;
    }
  
  @Override public Object orNull()
    {
    return this.reference;
    }
  
  @Override public boolean equals(Object object)
    {
    if (object instanceof Present)
      {
      Present other = (Present) object;
      return this.reference.equals(other.reference);
      }
    return false;
    }
  
  @Override public int hashCode()
    {
    // Offsets the wrapped value's hash, so equal values still give equal hashes, as equals
    // requires.
    return this.reference.hashCode() + 1502476572;
    }
  
  @Override public String toString()
    {
    return "Optional.of(" + String.valueOf(reference) + ")";
    }
  
  }
