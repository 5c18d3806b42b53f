package util001.framework.init;

/**
 * Holder of the texts that StringConstants's callers read. In the program that this code comes from, load.entry()
 * fills these fields from data hidden from a reader; that data is not here, so they stay valueless,
 * as in InitStrings.
 */
public class StringConstants {

	public static String COUNT_SEPARATOR;

	public static String RATING_SUFFIX;
}
