package util001.framework.init;

/**
 * Holder of the texts that Strings's callers read. In the program that this code comes from, load.entry()
 * fills these fields from data hidden from a reader; that data is not here, so they stay valueless,
 * as in InitStrings.
 */
public class Strings {

	public static String BUNDLED_SHELF_ID;

	public static String REGISTERED_SHELF_ID;
}
