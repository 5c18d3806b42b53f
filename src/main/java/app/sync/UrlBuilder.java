/*
 * Assembles the app's web page and API address strings from Android string resources, the default
 * locale's language code and a few path fragments that the static initializer picks once by build
 * variant. Most getters read one base resource and then branch on BuildVariant (Bw, Tw, Th or
 * other). Many also branch on whether a resource value starts with AppStrings.PATH_SEPARATOR,
 * treating such values as relative paths under the store server. Relative API paths pass through
 * resolveUrl and buildApiUrl, where getApiBaseUrl picks the host by path prefix. appendClientId
 * reads the token store and preferences to add an encrypted member parameter.
 */
package app.sync;

import android.content.Context;
import android.text.TextUtils;

import app.auth.token.TokenStore;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import util001.framework.init.AppStrings;
import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EncryptionUtil;
import jp.galnorex.kreader.android.epub.support.LocaleUtils;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;

/**
 * Builds the app's web and API URLs (search, login, faq, messages, etc.), choosing hosts and paths by build variant.
 */
public abstract class UrlBuilder {

	public static String loginAccountName;
	static String pathPrefix;
	private static String pathPattern;
	public static String domain;
	public static String pathCode;

	static {
		// These fields are set once, when the class loads, and every URL built later reads them.
		// Because they are public and not final, assigning to them at runtime changes every URL
		// built afterwards.
		pathPrefix = BuildVariant.isBwBuild() ? "/si" : "";

		loginAccountName = BuildVariant.isRealConfig()
				? "cm_kp_ap_login_account"
				: "st_kp_ap_login_account";

		// Bw and any unlisted variant share the same code. pathCode goes right after a fixed
		// prefix, so on Bw product 123 in getRelationUrl becomes store + "/f/api/relation4/02" +
		// PATH_SEPARATOR + "123?w=1".
		if (BuildVariant.isBwBuild())
			pathCode = "/02";
		else if (BuildVariant.isTwBuild())
			pathCode = "/52";
		else if (BuildVariant.isThBuild())
			pathCode = "/T2";
		else
			pathCode = "/02";

		// pathPattern holds a bracketed character class, not one code. getAppUrlAlt concatenates
		// it verbatim, so its result contains the brackets rather than a single concrete code.
		if (BuildVariant.isThBuild()) {
			pathPattern = "/T[23]";
			domain = ".reader-store-intl.example";
		} else {
			pathPattern = "/0[23]";
			domain = ".reader-store.example";
		}
	}

	public static String getSiteName(Context context) {
		return context.getString(R.string.siteName);
	}

	public static String getRootUrl(Context context) {
		return context.getString(R.string.web_server_url);
	}

	public static String getBaseUrl(Context context) {
		// A run that points the store at this machine sets AppStrings.baseUrl (README); the downloads follow it.
		return TextUtils.isEmpty(AppStrings.baseUrl) ? context.getString(R.string.base_url) : AppStrings.baseUrl;
	}

	static String getAuthBaseUrl(Context context) {
		return context.getString(R.string.auth_server_url);
	}

	public static String getNewArrivalsUrl(Context context) {
		String baseUrl = context.getString(R.string.schedule_url);
		// A schedule_url not starting with PATH_SEPARATOR is taken as an absolute base, and
		// "new/?lang=xx" is appended directly, so that base supplies its own trailing separator.
		// Otherwise Japanese locales get the store server's new page and all others get the
		// English site's search page, which carries no lang parameter.
		return !baseUrl.startsWith(AppStrings.PATH_SEPARATOR) ? baseUrl + "new/?lang=" + Locale.getDefault()
				.getLanguage() : (LocaleUtils.isJapanese() ? context.getString(R.string.store_server_url) + "/new/?lang=" + Locale.getDefault().getLanguage() : context
				.getString(R.string.label_jp_english_url) + "/search/");
	}

	public static String getFaqUrl(Context context) {
		// Tw passes a resource path and Th a fixed path to getExLangUrl, which on non-Bw builds
		// only prefixes the store server; Th thus yields store + "/ex/from_app/?r=faq".
		if (BuildVariant.isTwBuild()) {
			return getExLangUrl(context.getString(R.string.faqsite_tw), context);
		} else if (BuildVariant.isThBuild()) {
			return getExLangUrl("/ex/from_app/?r=faq", context);
		} else
			return context.getString(R.string.faqsite) + "?lang=" + Locale.getDefault().getLanguage() + "&app=bw";
	}

	public static String getSearchPageUrl(Context context) {
		// Only Th switches to Thai language parameters; every other variant gets Japanese. The q
		// value is left empty for the caller to append the search term.
		return (BuildVariant.isThBuild() ? context.getString(R.string.search_url) + "?hl=th&lr=lang_th&q="
				: context.getString(R.string.search_url) + "?hl=ja&lr=lang_ja&q=");
	}

	public static String getSpecialSearchUrl(Context context) {
		return context.getString(R.string.special_search_url) + "?title=Special%3ASearch&search=";
	}

	public static String getRelationUrl(Context context, String productId) {
		// Unlike getRelationByIdUrl, the variant only affects this URL through pathCode.
		return context.getString(R.string.store_server_url) + "/f/api/relation4" + pathCode + AppStrings.PATH_SEPARATOR +
				productId + "?w=1";
	}

	static String getRelationByIdUrl(Context context, String productId) {
		String urlBase = context.getString(R.string.store_server_url);
		// Th uses a fixed /01/ segment, Tw a relation2 path with no w parameter, and the rest
		// relation3 with pathCode; for example, Tw with product "abc" gives store +
		// "/api/relation2/abc".
		return BuildVariant.isThBuild() ? urlBase + "/f/api/relation/01/" + productId + "?w=1"
				: (BuildVariant.isTwBuild() ? urlBase + "/api/relation2/" + productId : urlBase + "/f/api/relation3" + pathCode + AppStrings.PATH_SEPARATOR + productId + "?w=1");
	}

	public static String getContinueUrl(Context context, String productId) {
		return context.getString(R.string.store_server_url) + "/f/api/continue4" + pathCode + AppStrings.PATH_SEPARATOR +
				productId + "?w=1";
	}

	public static String getContinueUrlFor(Context context, String productId) {
		String urlBase = context.getString(R.string.store_server_url);
		// Same three-way split as getRelationByIdUrl, except that Th also adds v=2 and the locale
		// language.
		return BuildVariant.isThBuild() ? urlBase + "/f/api/continue/01/" + productId + "?v=2&w=1&lang=" + Locale.getDefault().getLanguage() :
				(BuildVariant.isTwBuild() ? urlBase + "/api/continue2/" + productId : urlBase + "/f/api/continue3" + pathCode + AppStrings.PATH_SEPARATOR + productId + "?w=1");
	}

	/**
	 * Non-Tw builds build "/de" + pagePath. fromApp adds from=AndroidApp. Tw builds ignore
	 * both fromApp and params.
	 */
	public static String buildQueryUrl(Context context, String pagePath, boolean fromApp, HashMap params) {
		if (!BuildVariant.isTwBuild()) {
			StringBuilder urlStrBuilder;
			if (!fromApp) {
				urlStrBuilder = new StringBuilder(context.getString(R.string.store_server_url) + "/de" + pagePath + "?lang=" + Locale.getDefault().getLanguage());
			} else {
				urlStrBuilder = new StringBuilder(context.getString(R.string.store_server_url) + "/de" + pagePath + "?from=AndroidApp&lang=" + Locale.getDefault().getLanguage());
			}

			// Pairs are appended in the HashMap's iteration order, which is unspecified, and any
			// pair with a null or empty key or value is dropped; {q: "x", p: ""} adds only "&q=x".
			// Values are appended as given.
			if (params != null && !params.isEmpty()) {
				ArrayList keyList = new ArrayList(params.keySet());

				for (int index = 0; index < keyList.size(); ++index) {
					String key = (String) keyList.get(index);
					String value = (String) params.get(keyList.get(index));
					if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
						urlStrBuilder.append("&");
						urlStrBuilder.append(key);
						urlStrBuilder.append("=");
						urlStrBuilder.append(value);
					}
				}
				return urlStrBuilder.toString();
			} else
				return urlStrBuilder.toString();
		} else {
			// No separator is inserted after "/product/", so the form of pagePath decides the
			// slashes in the Tw URL.
			return context.getString(R.string.store_server_url) + "/product/" + pagePath + "?lang=" + Locale.getDefault().getLanguage();
		}
	}

	public static String getAppUrl(String path, Context context) {
		// Both app URLs sit on the api_server_url host; getAppUrl inserts the single pathCode,
		// while getAppUrlAlt inserts pathPattern.
		return context.getString(R.string.api_server_url) + "/app" + pathCode + path;
	}

	public static String getAppUrlAlt(String path, Context context) {
		return context.getString(R.string.api_server_url) + "/app" + pathPattern + path;
	}

	public static String getFullUrl(String url, Context context) {
		return buildApiUrl(url, context);
	}

	static String resolveUrl(String url, Context context) {
		// Absolute URLs pass through unchanged. A path starting with /epubapi loses that marker,
		// and any other relative path gets pathCode in front. Both then gain "/api", so
		// getApiBaseUrl picks the https API host. On Th, "/list" becomes https_api +
		// "/api/T2/list", and "/epubapi/x" becomes https_api + "/api/x".
		if (url.startsWith("http")) {
			return url;
		} else {
			url = url.startsWith("/epubapi") ? url.replace("/epubapi", "") : (pathCode + url);
			return buildApiUrl("/api" + url, context);
		}
	}

	public static String buildApiUrl(String path, Context context) {
		// A path starting with "http" gets an empty base, so full URLs come back unchanged.
		String baseUrl = path.startsWith("http") ? "" : getApiBaseUrl(path, context);
		return baseUrl + path;
	}

	private static String getApiBaseUrl(String path, Context context) {
		// Paths under /api or /oauth/access_token use the https API host; anything else falls back
		// to api_server_url.
		return path.startsWith("/api") ? context.getString(R.string.https_api_server_url) : (path.startsWith("/oauth/access_token") ? context.getString(R.string.https_api_server_url) : context.getString(R.string.api_server_url));
	}

	private static String getExUrl(String path, Context context) {
		// The app version name is added as v, so callers join further parameters with '&'.
		return context.getString(R.string.store_server_url) + "/ex" + path + "?v=" + ThemeUtils.getVersionName(context);
	}

	private static String getExLangUrl(String path, Context context) {
		// Only Bw wraps the path in "/ex" and adds lang and app=bw. On Tw, Th and other builds the
		// path is appended to the store server verbatim, which is why the fixed Th paths already
		// begin with "/ex".
		return !BuildVariant.isBwBuild() ? context.getString(R.string.store_server_url) + path : context.getString(R.string.store_server_url) + "/ex" + path + "?lang=" + Locale.getDefault().getLanguage() + "&app=bw";
	}

	public static String getStoreUrl(Context context) {
		String langSuffix = context.getString(R.string.market_menu);
		// Parameters are joined with '&', so they extend whatever query the market_menu resource
		// holds.
		return langSuffix + "&v=" + ThemeUtils.getVersionName(context) + AppStrings.LANG_PARAM + Locale.getDefault()
				.getLanguage() + "&app=bw";
	}

	public static String getLoginUrl(Context context) {
		String urlBase = context.getString(R.string.store_server_url);
		// Returns null instead of a URL when no kpid is stored, so callers handle null. pfcode
		// stays fixed whatever pathCode holds.
		String kpid = AppPreferences.getKpid(context);
		if (TextUtils.isEmpty(kpid))
			return null;
		return urlBase + "/user/login/?pfcode=02&kpid=" + kpid;
	}

	public static String getInquiryUrl(Context context) {
		// Tw adds the encrypted member id to its service page, and Th goes through getExLangUrl.
		// Other builds apply the absolute-or-relative schedule_url rule used by getNewArrivalsUrl.
		if (BuildVariant.isTwBuild()) {
			String storeUrl = context.getString(R.string.store_server_url) + "/app/service";
			return appendClientId(storeUrl, context);
		} else if (BuildVariant.isThBuild()) {
			return getExLangUrl("/ex/from_app/?r=inquiry", context);
		} else {
			String contactUrl = context.getString(R.string.schedule_url);
			return !contactUrl.startsWith(AppStrings.PATH_SEPARATOR) ? contactUrl + "info/inquiry/?lang=" +
					Locale.getDefault().getLanguage() : context.getString(R.string.store_server_url) +
					"/info/inquiry/?lang=" + Locale.getDefault().getLanguage();
		}
	}

	static String getAcodeUrl(Context context) {
		return context.getString(R.string.acode_url) + "/user/acode/?";
	}

	static String getCheckUrl(Context context) {
		return context.getString(R.string.auth_server_url) + "/check";
	}

	static String getDeleteUrl(Context context) {
		return context.getString(R.string.auth_server_url) + "/delete";
	}

	static String getNewMessageCountUrl(Context context) {
		return context.getString(R.string.contact_url) + "/user/new-message-count/?";
	}

	static String getBookmeterUrl(Context context) {
		return context.getString(R.string.contact_url) + "/f/api/getBookmeter/?";
	}

	public static String getNicoEntryUrl(Context context) {
		return getAppUrl("/nico/entrypoint", context);
	}

	public static String getMessageUrl(Context context) {
		if (BuildVariant.isTwBuild()) {
			return LocaleUtils.isJapanese() ? context.getString(R.string.store_server_url) + "/message/?lang=" + Locale.getDefault()
					.getLanguage() : context.getString(R.string.label_jp_english_url) + "/message/";
		} else if (BuildVariant.isThBuild()) {
			return appendClientId(context.getString(R.string.contact_url) + "/mobile/member/notice", context);
		} else
			return context.getString(R.string.store_server_url) + "/message/?lang=" + Locale.getDefault()
					.getLanguage();
	}

	public static String getPushNotificationPreferencesUrl(Context context) {
		return context.getString(R.string.store_server_url) + "/member/push-notification-preferences/?hideHeaderFooter=1";
	}

	public static String appendClientId(String endpoint, Context context) {
		// A new TokenStore is created on each call. Nothing is added without a token, or when the
		// stored member id is -1. The id is encrypted with a timestamp, URL-encoded as UTF-8 and
		// attached with '?', so the endpoint passed in carries no query of its own.
		TokenStore tokenStore = new TokenStore(context);
		if (tokenStore.hasToken()) {
			int memberId = AppPreferences.getMemberId(context);
			if (memberId == -1) return endpoint;

			try {
				String encodedMemberId = URLEncoder.encode(EncryptionUtil.encryptWithTimestamp(String.valueOf(memberId)), "UTF-8");
				endpoint += "?cmid=" + encodedMemberId;
			} catch (IOException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException |
			         NoSuchPaddingException | InvalidAlgorithmParameterException e) {
			}
		}

		return endpoint;
	}

	public static String getPortfolioUrl(Context context) {
		String urlBase = context.getString(R.string.schedule_url);
		// With an absolute base, Tw appends "/service" plus the member id while other variants
		// append "portfolio/" and lang. A relative base always leads to the store server's
		// portfolio page.
		if (!urlBase.startsWith(AppStrings.PATH_SEPARATOR)) {
			if (BuildVariant.isTwBuild()) {
				String endpoint = urlBase + "/service";
				return appendClientId(endpoint, context);
			} else
				return urlBase + "portfolio/?lang=" + Locale.getDefault().getLanguage();
		} else
			return context.getString(R.string.store_server_url) + "/portfolio/?lang=" + Locale.getDefault().getLanguage();
	}

	public static String getScheduleUrl(Context context) {
		String urlBase = context.getString(R.string.schedule_url);
		// Follows the same absolute-base, Japanese-or-English split as getNewArrivalsUrl, with the
		// English page again lacking a lang parameter.
		return !urlBase.startsWith(AppStrings.PATH_SEPARATOR) ? urlBase + "schedule/?lang=" + Locale.getDefault()
				.getLanguage() : (LocaleUtils.isJapanese() ? context.getString(R.string.store_server_url) + "/schedule/?lang=" + Locale.getDefault().getLanguage() : context.getString(R.string.label_jp_english_url) + "/info-schedule/");
	}

	public static String getCampaignUrl(Context context) {
		String urlBase = context.getString(R.string.schedule_url);
		// On Bw a relative base goes through getExUrl, which already adds "?v=", so the language
		// follows via LANG_PARAM. Tw adds "?lang=" to campaign_url, and other variants use
		// campaign_url unchanged.
		if (BuildVariant.isBwBuild()) {
			return !urlBase.startsWith(AppStrings.PATH_SEPARATOR) ? urlBase + "?lang=" + Locale.getDefault().getLanguage() : getExUrl(urlBase, context) + AppStrings.LANG_PARAM + Locale.getDefault()
					.getLanguage();
		} else
			return BuildVariant.isTwBuild() ? context.getString(R.string.campaign_url) + "?lang=" + Locale.getDefault().getLanguage() : context.getString(R.string.campaign_url);
	}

	public static String getVerticalScrollSeriesUrl(Context context) {
		return BuildVariant.isTwBuild() ? context.getString(R.string.store_server_url) + "/api/vertical-scroll-series-list" : context.getString(R.string.store_server_url) + "/f/api/vertical-scroll-series-list/";
	}

	public static String getSubscriptionUrl(Context context) {
		// The "/app/03" segment is written out rather than taken from pathCode, and the r value is
		// already percent-encoded.
		return context.getString(R.string.api_server_url) + "/app/03/webstore/cooperation?r=subscription%2F";
	}

	public static String getSubscriptionUrlWithSub(Context context) {
		String urlBase = context.getString(R.string.subscription_url);
		// Absolute bases get v and lang here; relative ones get v from getExUrl. Both end with
		// sub=1.
		if (!urlBase.startsWith(AppStrings.PATH_SEPARATOR)) {
			return urlBase + "?v=" + ThemeUtils.getVersionName(context) + AppStrings.LANG_PARAM + Locale.getDefault()
					.getLanguage() + "&sub=1";
		} else
			return getExUrl(urlBase, context) + AppStrings.LANG_PARAM + Locale.getDefault().getLanguage() + "&sub=1";
	}

	public static String getOfferUrl(Context context) {
		return getExLangUrl(context.getString(R.string.offer_site_url), context);
	}

	public static String getAccountUrl(Context context) {
		if (BuildVariant.isTwBuild())
			return getExLangUrl(context.getString(R.string.site_url_register_orderhistory_tw), context);
		else
			return getExLangUrl(context.getString(R.string.site_url_register_orderhistory), context);
	}

	public static String getUpdateCheckProductUrl(Context context, String productId) {
		return context.getString(R.string.store_server_url) + "/f/api/update-check-product/" + productId + AppStrings.PATH_SEPARATOR;
	}

	public static String getUpdateAuthorFollowUrl(Context context) {
		return context.getString(R.string.contact_url) + "/f/api/update-author-follow/";
	}

	public static String getExternalProductInfoUrl(Context context) {
		return context.getString(R.string.store_server_url) + "/f/api/external-product-info";
	}

	public static String getExternalLinkProductsUrl(Context context) {
		String apiUrl = "/api/my/external_link/products";
		// The path starts with /api, so getApiBaseUrl returns the https API host.
		String baseUrl = getApiBaseUrl(apiUrl, context);
		return baseUrl + apiUrl;
	}

	public static String getResourceUrl(Context context) {
		return context.getString(R.string.resource_url);
	}

	public static String getAudiobookUrl(Context context) {
		return context.getString(R.string.store_server_url) + "/prx/audiobook/";
	}

	public static String getHelpViewerUrl(Context context) {
		// All three variants go through getExLangUrl: Tw and the default use their resource paths,
		// Th a fixed "/ex/from_app" path.
		if (BuildVariant.isTwBuild()) {
			return getExLangUrl(context.getString(R.string.help_viewerurl_tw), context);
		} else
			return BuildVariant.isThBuild() ? getExLangUrl("/ex/from_app/?r=help-viewer", context) : getExLangUrl(context.getString(R.string.help_viewerurl), context);
	}

	public static String getBookshelfHelpUrl(Context context) {
		// Tw starts a query with "?lang=". Th uses a fixed getExLangUrl path. Other builds join v
		// and the language with '&', extending the query already in instruction_bookshelf.
		String helpUrl = context.getString(R.string.instruction_bookshelf);
		if (BuildVariant.isTwBuild()) {
			return helpUrl + "?lang=" + Locale.getDefault().getLanguage();
		} else if (BuildVariant.isThBuild()) {
			return getExLangUrl("/ex/from_app/?r=help-bookshelf", context);
		} else
			return helpUrl + "&v=" + ThemeUtils.getVersionName(context) + AppStrings.LANG_PARAM + Locale.getDefault()
					.getLanguage();
	}
}
