package util001.framework.init;

/**
 * Holder of the texts that CA's callers read. In the program that this code comes from, load.entry()
 * fills these fields from data hidden from a reader; that data is not here, so they stay valueless,
 * as in InitStrings.
 */
public class CA {

	public static String CA;

	public static String CANCEL_SUFFIX;

	public static String CONTACT_SUFFIX;

	public static String COURSE_MW;

	public static String COURSE_NOVEL;

	public static String DEFAULT_SHELF_SKIN;

	public static String LOG_TAG_PREFIX;

	public static String MSG_LOGIN_REQUIRED;

	public static String MSG_TOKEN_LOOKUP;

	public static String ON_CREATE_SUFFIX;

	public static String ON_NEW_INTENT_SUFFIX;

	public static String PATH_PREFIX;

	public static String QB;

	public static String REDIRECT_SUFFIX;

	public static String SB;

	public static String UUID_CHECK_TOKEN;

	public static String coverImageDir;

	public static String xa;

	public static String SUBSCRIPTION_ENTRY_PATH;
}
