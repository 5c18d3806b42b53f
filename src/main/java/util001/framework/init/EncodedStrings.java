package util001.framework.init;

/**
 * Holder of the texts that EncodedStrings's callers read. In the program that this code comes from, load.entry()
 * fills these fields from data hidden from a reader; that data is not here, so they stay valueless,
 * as in InitStrings.
 */
public class EncodedStrings {

	public static String createLogTag;

	public static String primaryIntentExtraKey;

	public static String primaryLogTag;

	public static String primaryLogTagAlt;

	public static String primaryMessageSeparator;

	public static String primaryMessageSeparatorAlt;

	public static String primaryReceiverStateKey;

	public static String primaryResponseCodeTag;

	public static String restoredPrimaryReceiverKey;

	public static String secondaryLogTag;

	public static String secondaryLogTagAlt;

	public static String secondaryReceiverExtraKey;

	public static String secondaryReceiverStateKey;

	public static String secondaryResponseCodeTag;
}
