/*
 * Represents the empty case of Optional as one shared object: get throws IllegalStateException,
 * while isPresent and orNull report the emptiness without throwing.
 */
package app.optional;

/**
 * The one Optional that holds nothing; Optional.absent and Optional.of(null) hand it out.
 */
final class AbsentOptional extends Optional
  {
  /**
   * Created eagerly when the class loads, so instance() returns this same object on every call and
   * needs no synchronization.
   */
  private static final AbsentOptional INSTANCE = new AbsentOptional();

  static AbsentOptional instance()
    {
    return INSTANCE;
    }

  @Override public Object get()
    {
    throw new IllegalStateException("Optional.get() cannot be called on an absent value");
    }

  @Override public boolean isPresent()
    {
    return false;
    }

  @Override public Object orNull()
    {
    return null;
    }

  @Override public String toString()
    {
    return "Optional.absent()";
    }
  }
