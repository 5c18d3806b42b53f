/*
 * Holds the platform file separator, with UTF-8 as both UTF8_CHARSET and the default CHARSET.
 */
package archive;

import java.io.File;
import java.nio.charset.Charset;

public abstract class PathConstants {
  public static final String SEPARATOR = File.separator;
  public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
  public static final Charset CHARSET = UTF8_CHARSET;
}
