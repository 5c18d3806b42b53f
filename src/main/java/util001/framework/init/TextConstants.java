package util001.framework.init;

/**
 * Holder of the texts that TextConstants's callers read. In the program that this code comes from, load.entry()
 * fills these fields from data hidden from a reader; that data is not here, so they stay valueless,
 * as in InitStrings.
 */
public class TextConstants {

	public static String PRICE_LABEL;

	public static String SEPARATOR;
}
