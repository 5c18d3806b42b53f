/*
 * Shares a long set of texts as public static fields that are neither final nor given a starting
 * value. Each reads as null until some code assigns it, and concatenating an unassigned one yields
 * the text null. Any code may reassign a field at any time. The fields are not volatile, so a
 * write on one thread is not sure to be seen on another without other synchronisation.
 */
package util001.framework.init;

/**
 * Holder of the texts that AppStrings's callers read. In the program that this code comes from, load.entry()
 * fills these fields from data hidden from a reader; that data is not here, so they stay valueless,
 * as in InitStrings.
 */
public class AppStrings {

	public static String ALL_MARKER;

	public static String ALT_FLAG;

	public static String ALT_VALUE;

	public static String APP_DATA_PATH_PREFIX;

	public static String APP_DATA_PATH_SUFFIX;

	public static String APP_DIR_PREFIX;

	public static String APP_DIR_SUFFIX;

	public static String ARCHIVE_EXTENSION;

	public static String AUTHOR_SEPARATOR;

	public static String BITMAP_SIZE_SUFFIX;

	public static String BLANK;

	public static String BOOKSHELF_KEY;

	public static String BOOK_CONDITION_SUFFIX;

	public static String BOOK_DIR_SUFFIX;

	public static String BOOK_FILE_SUFFIX;

	public static String BOOK_ID_DELIMITER;

	/**
	 * A separate field from bookIdSeparator; assigning one leaves the other unchanged.
	 */
	public static String BOOK_ID_SEPARATOR;

	public static String BOOK_STORAGE_SUFFIX;

	public static String BOOK_TYPE;

	public static String BOOK_UUID_LIST_SUFFIX;

	public static String BUNDLED;

	public static String BUNDLE_MARK;

	public static String CA;

	public static String CFI_URI_PREFIX;

	public static String CHANGED;

	public static String CHECK_VERSION;

	/**
	 * A separate field from closeParen; the two hold equal text only if both are assigned it.
	 */
	public static String CLOSE_PAREN;

	public static String COMMA;

	/**
	 * A separate field from cookiePath; Java names are case-sensitive.
	 */
	public static String COOKIE_PATH;

	public static String COOKIE_URL_SUFFIX;

	public static String COUNT_SEPARATOR;

	/**
	 * A separate field from countSuffix.
	 */
	public static String COUNT_SUFFIX;

	public static String COVER_DISPLAY_FLAG;

	public static String COVER_PATH;

	public static String DARK_THEME_COLOR;

	public static String DATA_DIR_PREFIX;

	public static String DATA_DIR_SUFFIX;

	public static String DECRYPTED_ARCHIVE_PATH;

	public static String DEFAULT_COVER_VALUE;

	public static String DEFAULT_DATE;

	public static String DEFAULT_FLAG;

	public static String DEFAULT_NAME;

	public static String DEFAULT_REVISION_DATE;

	public static String DEFAULT_SKIN_ID;

	public static String DEFAULT_VALUE;

	public static String DEFAULT_VERSION_NAME;

	public static String DELIVERY_STATUS_OK;

	public static String DETAIL_CLOSE;

	public static String DETAIL_OPEN;

	public static String DETAIL_PREFIX;

	public static String DETAIL_SUFFIX;

	/**
	 * A separate field from DIR_SEPARATOR; each needs its own assignment.
	 */
	public static String DIRECTORY_SEPARATOR;

	public static String DIR_SEPARATOR;

	public static String DISPLAY_FLAG_HIDDEN;

	public static String DISPLAY_FLAG_OFF;

	public static String DISPLAY_FLG_NO_COVER;

	public static String DISPLAY_FLG_SKIN;

	public static String EMPTY_BOOK_FLAG;

	public static String EMPTY_BOOK_UUID;

	public static String EMPTY_UUID;

	public static String EMPTY_VALUE;

	public static String ENTRY_MARKER;

	public static String ENTRY_SEPARATOR;

	public static String EXCLUDED_BOOK_UUID;

	public static String EXTENSION_SEPARATOR;

	public static String EXTERNAL_DATA_DIR;

	public static String EXTERNAL_DATA_PREFIX;

	public static String EXTERNAL_FILES_DIR;

	public static String EXTERNAL_FILES_SUFFIX;

	/**
	 * A separate field from fieldSeparator.
	 */
	public static String FIELD_SEPARATOR;

	public static String FILE_SEPARATOR;

	public static String FINISHED_READING_FALSE;

	public static String FINISHED_READING_TRUE;

	public static String FIRST_COLUMN;

	public static String FLAG_OFF;

	public static String FLAG_ON;

	public static String FONT_LOG;

	public static String FROM_API1;

	public static String FROM_API2;

	public static String FULL_WIDTH_SPACE_REPLACEMENT;

	public static String HEIGHT_LABEL;

	public static String HISPEED_FILE_SUFFIX;

	public static String ID_CLAUSE_PREFIX;

	/**
	 * A separate field from idSeparator.
	 */
	public static String ID_SEPARATOR;

	public static String IMAGE_DIR;

	public static String INDEX_FORMAT;

	public static String INFO_PREFIX;

	public static String INFO_SUFFIX;

	public static String INTERNAL_BOOKS_DIR;

	public static String INTERNAL_BOOK_DIR;

	/**
	 * A separate field from itemSeparator.
	 */
	public static String ITEM_SEPARATOR;

	public static String KEY_SEPARATOR;

	public static String KEY_SUFFIX;

	public static String KEY_VALUE_SEPARATOR;

	public static String LANGUAGE_QUERY_PREFIX;

	public static String LANG_PARAM;

	public static String LAST_LABEL;

	public static String LIGHT_THEME_COLOR;

	public static String LIGHT_THEME_VALUE;

	public static String LINE_END;

	public static String LINE_SEPARATOR;

	/**
	 * A separate field from listSeparator.
	 */
	public static String LIST_SEPARATOR;

	public static String LOADER_LOG_PREFIX;

	public static String LOAD_FINISHED_PREFIX;

	public static String LOCALE_SEPARATOR;

	public static String LOGIN_STATE_LOGGED_IN;

	public static String LOGIN_STATE_LOGGED_OUT;

	public static String LOG_CALL_SUFFIX;

	public static String LOG_PATH_PREFIX;

	public static String LOG_PREFIX;

	public static String LOG_PREFIX_THEME;

	/**
	 * A separate field from logSeparator.
	 */
	public static String LOG_SEPARATOR;

	public static String LOG_STR_FINISH;

	public static String LOG_STR_START;

	public static String LOG_SUFFIX;

	public static String LOG_SUFFIX_CREATE;

	public static String LOG_SUFFIX_DESTROY;

	public static String LOG_SUFFIX_FOCUS;

	public static String LOG_SUFFIX_PAUSE;

	public static String LOG_SUFFIX_RESUME;

	public static String LOG_SUFFIX_START;

	public static String LOG_SUFFIX_STOP;

	public static String LOG_TERMINATOR;

	public static String MEMO_REMOVED;

	public static String MESSAGE_SEPARATOR;

	public static String MIGRATION_VERSION;

	public static String MINUTE_PREFIX;

	public static String MISSING_VERSION_PART;

	public static String NAME_SEPARATOR;

	public static String NON_DRM_BOOK_DIR;

	public static String NON_DRM_DIR_SUFFIX;

	public static String NOT_BUNDLED;

	public static String NO_VALUE;

	public static String NUMBER_HEADING;

	public static String NUMBER_SECTION;

	public static String NUMBER_SEPARATOR;

	public static String OPEN_PAREN;

	public static String ORDER_CLAUSE_HEAD;

	public static String ORDER_CLAUSE_SUFFIX;

	public static String ORDER_PREFIX;

	public static String PACKAGE_BOOK_DIR_SUFFIX;

	public static String PACKAGE_DIR_PREFIX;

	public static String PACKAGE_DIR_SUFFIX;

	/**
	 * A separate field from packagePathPrefix.
	 */
	public static String PACKAGE_PATH_PREFIX;

	/**
	 * A separate field from packagePathSuffix.
	 */
	public static String PACKAGE_PATH_SUFFIX;

	public static String PAGE_URI_SEPARATOR;

	public static String PART_SEPARATOR;

	public static String PART_SUFFIX;

	public static String PATH_DELIMITER;

	public static String PATH_DETAIL_CLOSE;

	public static String PATH_DETAIL_OPEN;

	public static String PATH_SEPARATOR;

	public static String PERCENT_SIGN;

	public static String PLACEHOLDER_BOOK_ID;

	public static String PLACEHOLDER_ID;

	public static String PLACEHOLDER_MARK;

	public static String PROGRESS_FORMAT;

	public static String PROGRESS_PREFIX;

	public static String PROGRESS_SUFFIX;

	public static String PURCHASE_SEPARATOR;

	public static String QB;

	public static String QUERY_LOG_SEPARATOR;

	public static String QUOTE_MARK;

	public static String RA;

	public static String READ_COUNT_SUFFIX;

	public static String READ_PAGES_SEPARATOR;

	public static String READ_PAGES_SUFFIX;

	public static String RESET_ORIGINAL_ID;

	public static String RGBA_SEPARATOR;

	public static String RGBA_SUFFIX;

	public static String ROLE_CLOSE;

	public static String ROLE_OPEN;

	public static String ROOT_DIR_PREFIX;

	public static String ROOT_DIR_SUFFIX;

	public static String ROW_LABEL;

	public static String RULE_SEPARATOR;

	public static String SB;

	public static String SENDING;

	public static String SENDING_FLAG_DONE;

	public static String SENDING_FLAG_SENDING;

	public static String SENDING_FLAG_WAITING;

	/**
	 * A separate field from separator; a reader of one does not see text assigned to the other.
	 */
	public static String SEPARATOR;

	public static String SET_VALUE;

	public static String SHELF_AUTHOR;

	public static String SHELF_LOG_BOOK_IDS_LABEL;

	public static String SHELF_LOG_NAME_LABEL;

	public static String SIZE_SEPARATOR;

	public static String SIZE_SUFFIX;

	public static String SKIN_DIR_SUFFIX;

	public static String SKIN_IMAGE_PATH;

	public static String SKIN_PATH_LOG_PART;

	public static String SKIP_UUID;

	public static String SLASH;

	public static String SPACE;

	public static String SPACE_REPLACEMENT;

	public static String STORAGE_DIR_SUFFIX;

	public static String STRIP_MARKER;

	/**
	 * A separate field from suffix.
	 */
	public static String SUFFIX;

	public static String SUFFIX_SEPARATOR;

	public static String SYNC_DONE_MESSAGE;

	public static String SYNC_START_MESSAGE;

	public static String TEMPLATE_SUFFIX;

	public static String TEXT_SUFFIX;

	public static String TITLE_PART_SEPARATOR;

	public static String TITLE_SEPARATOR;

	public static String TWO_DIGIT_PAD;

	public static String TYPE_VALUE;

	public static String UA;

	public static String UNSENT;

	public static String UNSET_VALUE;

	public static String USER_AGENT_DELIMITER;

	public static String VB;

	public static String VERSION_LOG_BOOT_FROM_SHARE;

	public static String VERSION_LOG_EXCEPTION_CLASS;

	public static String VERSION_LOG_FLAG;

	public static String VERSION_LOG_SHELF_NAME;

	public static String VERSION_PART_SEPARATOR;

	public static String WB;

	public static String Wa;

	public static String Xa;

	public static String Ya;

	public static String ZERO_COUNT;

	public static String alwaysShowType;

	public static String amountPageLabel;

	public static String apiPathTemplate;

	public static String appPrefix;

	public static String authorizePath;

	public static String ba;

	public static String baseUrl;

	public static String bookDirPrefix;

	public static String bookIdSeparator;

	public static String closeParen;

	public static String colorAlert;

	public static String colorNormal;

	public static String cookieDomainSuffix;

	public static String cookiePath;

	public static String countPrefix;

	public static String countSuffix;

	public static String currentPageLabel;

	public static String defaultMinimumVersion;

	public static String defaultStorageName;

	public static String delimiter;

	public static String deliverySource;

	public static String emptyBookId;

	public static String emptyGroups;

	public static String emptyPercent;

	public static String endPageLabel;

	public static String endRateLabel;

	public static String endTimeLabel;

	public static String entryQuery;

	public static String exitUrlPattern;

	public static String expectedStatus;

	public static String extraMarker;

	public static String fieldSeparator;

	public static String filePrefix;

	public static String fileSuffix;

	public static String fourthRedirectPath;

	public static String ha;

	public static String hispeedExtension;

	public static String idDelimiter;

	public static String idPrefix;

	public static String idSeparator;

	public static String indexSeparator;

	public static String itemSeparator;

	public static String iterationCountText;

	public static String ivFormat;

	public static String languageParam;

	public static String languageQuery;

	public static String lastPageIndexLabel;

	public static String lineBreak;

	public static String lineNumberPrefix;

	public static String lineNumberSuffix;

	public static String listSeparator;

	public static String listSuffix;

	public static String logSeparator;

	public static String loginStateBwAll;

	public static String loginStateDefault;

	public static String loginUrlPrefix;

	public static String loginVersion;

	public static String maxPageNumberLabel;

	public static String maxRateLabel;

	public static String messageSuffix;

	public static String methodNamePrefix;

	public static String minPageNumberLabel;

	public static String minRateLabel;

	public static String noDatePlaceholder;

	public static String oA;

	public static String packagePathPrefix;

	public static String packagePathSuffix;

	public static String pageCountLabel;

	public static String pageSeparator;

	public static String pagesLabel;

	public static String pathSegment;

	public static String pathSeparator;

	public static String pathSuffix;

	public static String percentFormat;

	public static String positionSeparator;

	public static String ra;

	public static String rangePrefix;

	public static String readRateLabel;

	public static String readSecondsLabel;

	public static String redirectPath;

	public static String secondRedirectPath;

	public static String separator;

	public static String stackTracePrefix;

	public static String startPageLabel;

	public static String startRateLabel;

	public static String startTimeLabel;

	public static String statusSuffix;

	public static String suffix;

	public static String suffixA;

	public static String thirdRedirectPath;

	public static String timestampSeparator;

	public static String titleSeparator;

	public static String toStringEnd;

	public static String tokenParam;

	public static String totalPageCountLabel;

	public static String urlWildcard;

	public static String userAgentPrefix;

	public static String valueSeparator;

	public static String volumeSeparator;

	public static String wildcard;

	public static String wildcardRegex;

	public static String xa;

	/**
	 * A separate field from toStringEnd, so the two can hold different texts.
	 */
	public static String TO_STRING_END;
}
