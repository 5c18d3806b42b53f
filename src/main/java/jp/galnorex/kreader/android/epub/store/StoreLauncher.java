/*
 * Opens store, account, help and subscription pages by getting each URL from UrlBuilder and
 * passing it to launchStorePage, which either starts an in-app store activity or hands the URL to
 * an external viewer through ACTION_VIEW. Some help and legal pages skip that routing and always
 * go to an external viewer. The static authPending flag is the only shared state:
 * loginAndOpenSubscription reads it and clears it. When set, that method fetches login cookies in
 * the background, copies them into the WebView CookieManager, and only then opens the subscription
 * page.
 */
package jp.galnorex.kreader.android.epub.store;

import app.sync.UrlBuilder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.HashMap;
import java.util.Locale;

import jp.galnorex.kreader.android.epub.auth.CookieFetchTask;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.CookieHelper;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginState;

import util001.framework.init.AppStrings;

/**
 * Abstract with only static members, so it is used through the class name and never instantiated.
 */
public abstract class StoreLauncher {

    /**
     * When true, the next loginAndOpenSubscription call clears it and may run the cookie login
     * first. When false, that call opens the subscription page directly. It is static, so every
     * caller in the process shares one value.
     */
    public static boolean authPending;

    public static void launchStorePage(Context context, String pageUrl, BaseStoreActivity.StoreKind kind) {
        KReaderLog.warn("startStoreBaseActivity : " + pageUrl);

        // Outside the BW and TH builds only MYPAGE and STORE pages open in-app; the rest go to the browser.
        if (BuildVariant.isBwBuild()
                || BuildVariant.isThBuild()
                || BaseStoreActivity.StoreKind.MYPAGE == kind
                || BaseStoreActivity.StoreKind.STORE == kind) {
        } else {
            // External path: the URL is sent as-is to whatever app handles ACTION_VIEW. For
            // example, a NOTIFICATION page in a build that is neither BW nor TH ends up here.
            Uri optionUri = Uri.parse(pageUrl);
            if (optionUri == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, optionUri);
            context.startActivity(intent);
            return;
        }

        // Only kinds that pass the check above reach this point. MYPAGE and NOTIFICATION go to
        // MyPageStoreActivity, and STORE, NORMAL and SUBSCRIPTION go to InnerStoreActivity.
        Class<?> cls = kind == BaseStoreActivity.StoreKind.MYPAGE
                || kind == BaseStoreActivity.StoreKind.NOTIFICATION
                ? MyPageStoreActivity.class
                : InnerStoreActivity.class;

        Intent intent = new Intent(context, cls);
        // CLEAR_TOP reuses an existing instance of the target activity in the task and removes the
        // activities above it, so repeated launches do not stack copies. NO_ANIMATION suppresses
        // the transition.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The target activity reads the URL and the kind back from these two extra keys, so the
        // key names must stay in step with it.
        intent.putExtra("StoreUrl", pageUrl);
        intent.putExtra("StoreKind", kind);
        context.startActivity(intent);
    }

    public static void openTermsPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlBuilder.getSiteName(context)));
        // NEW_TASK lets this start from a Context that is not an Activity, such as the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openPrivacyPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlBuilder.getBookshelfHelpUrl(context)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void transitToStore(Context context) {
        String pageUrl = UrlBuilder.getCampaignUrl(context);
        KReaderLog.warn("transitStore : " + pageUrl);
        // STORE is always handled in-app, so this page never goes to the external browser.
        launchStorePage(context, pageUrl, BaseStoreActivity.StoreKind.STORE);
    }

    public static void openNormalStore(Context context, String pageUrl) {
        launchStorePage(context, pageUrl, BaseStoreActivity.StoreKind.NORMAL);
    }

    public static void openMyDepot(Context context) {
        String pageUrl = UrlBuilder.getAppUrl("/my/depot/books", context);

        // TW builds add the client id and then the language, so a default locale of Japanese ends
        // the URL with the language code "ja".
        if (BuildVariant.isTwBuild()) {
            pageUrl = UrlBuilder.appendClientId(pageUrl, context) + AppStrings.LANGUAGE_QUERY_PREFIX
                    + Locale.getDefault().getLanguage();
        }

        launchStorePage(context, pageUrl, BaseStoreActivity.StoreKind.MYPAGE);
    }

    public static void openInquiry(Context context) {
        // The in-app inquiry page is used only in BW builds when LoginState.needsLogin returns
        // true. Every other case opens the inquiry URL in an external viewer.
        if (BuildVariant.isBwBuild()) {
            if (LoginState.needsLogin(context)) {
                String pageUrl = UrlBuilder.getAppUrl("/my/inquiry/new", context);
                launchStorePage(context, pageUrl, BaseStoreActivity.StoreKind.MYPAGE);
                return;
            }
        }

        Uri optionUri = Uri.parse(UrlBuilder.getInquiryUrl(context));
        Intent intent = new Intent(Intent.ACTION_VIEW, optionUri);
        context.startActivity(intent);
    }

    public static void openSubscriptionStore(Context context) {
        launchStorePage(context, UrlBuilder.getStoreUrl(context), BaseStoreActivity.StoreKind.SUBSCRIPTION);
    }

    public static void openFaqPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlBuilder.getFaqUrl(context)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openNormalStoreHome(Context context) {
        launchStorePage(context, UrlBuilder.getMessageUrl(context), BaseStoreActivity.StoreKind.NORMAL);
    }

    public static void openMyProfile(Context context) {
        String pageUrl;
        // BW and TH build the same URL. It assumes getAppUrl returns no query, because "?lang=" is
        // appended directly; an English default locale gives ".../my/profile?lang=en".
        if (BuildVariant.isBwBuild()) {
            pageUrl = UrlBuilder.getAppUrl("/my/profile", context.getApplicationContext());
            pageUrl += "?lang=" + Locale.getDefault().getLanguage();
        } else if (BuildVariant.isThBuild()) {
            pageUrl = UrlBuilder.getAppUrl("/my/profile", context.getApplicationContext());
            pageUrl += "?lang=" + Locale.getDefault().getLanguage();
        } else if (BuildVariant.isTwBuild()) {
            // The TW URL is built from a string resource, and its client id and language are added
            // the same way as in openMyDepot.
            pageUrl = context.getString(2131755262) + "/app/member";
            pageUrl = UrlBuilder.appendClientId(pageUrl, context) + AppStrings.LANGUAGE_QUERY_PREFIX
                    + Locale.getDefault().getLanguage();
        } else {
            pageUrl = null;
        }
        launchStorePage(context, pageUrl, BaseStoreActivity.StoreKind.MYPAGE);
    }

    public static void openNewArrivals(Context context) {
        launchStorePage(context, UrlBuilder.getNewArrivalsUrl(context), BaseStoreActivity.StoreKind.NORMAL);
    }

    public static void openNotifications(Context context) {
        launchStorePage(context, UrlBuilder.getPushNotificationPreferencesUrl(context), BaseStoreActivity.StoreKind.NOTIFICATION);
    }

    public static void openStoreUrl(Context context, String pageUrl, boolean withCampaign) {
        // Passing null params means buildQueryUrl receives no extra parameters.
        openStoreUrlWithParams(context, pageUrl, withCampaign, null);
    }

    public static void openStoreUrlWithParams(Context context, String pageUrl, boolean withCampaign,
                                              HashMap params) {
        // A null or empty URL does not fail; it falls back to the campaign store page through
        // transitToStore.
        if (pageUrl == null || pageUrl.isEmpty()) {
            transitToStore(context);
            return;
        }

        String url = UrlBuilder.buildQueryUrl(context, pageUrl, withCampaign, params);
        launchStorePage(context, url, BaseStoreActivity.StoreKind.NORMAL);
    }

    public static void openSchedule(Context context) {
        launchStorePage(context, UrlBuilder.getScheduleUrl(context), BaseStoreActivity.StoreKind.NORMAL);
    }

    public static void openPortfolio(Context context) {
        launchStorePage(context, UrlBuilder.getPortfolioUrl(context), BaseStoreActivity.StoreKind.NORMAL);
    }

    public static void loginAndOpenSubscription(Context context) {
        // While no login is pending, the subscription page opens at once, using the URL variant
        // with the sub parameter.
        if (!authPending) {
            String pageUrl = UrlBuilder.getSubscriptionUrlWithSub(context);
            launchStorePage(context, pageUrl, BaseStoreActivity.StoreKind.SUBSCRIPTION);
            return;
        }
        // The flag is cleared before anything else, so a pending login is attempted at most once,
        // even if the cookie fetch later yields nothing.
        authPending = false;
        if (!LoginState.needsLogin(context)) {
            String pageUrl = UrlBuilder.getSubscriptionUrlWithSub(context);
            launchStorePage(context, pageUrl, BaseStoreActivity.StoreKind.SUBSCRIPTION);
            return;
        }

        // Not logged in: cookies are fetched from the login URL on a thread pool, and the
        // subscription page opens only from the callback.
        String loginUrl = UrlBuilder.getLoginUrl(context);
        new CookieFetchTask(loginUrl, new CookieFetchTask.CookieCallback() {
            @Override
            public void onCookiesReceived(String cookieHeader) {
                // An empty or null header ends the flow, and no page is opened.
                if (EpubTextUtils.isNullOrEmpty(cookieHeader)) {
                    return;
                }

                CookieManager cookieManager = CookieManager.getInstance();
                // The WebView cookie store must accept cookies, or the values set below would not
                // be kept for the in-app page.
                cookieManager.setAcceptCookie(true);
                CookieSyncManager.createInstance(context);

                HashMap<String, String> cookies = new HashMap<>();
                // Each pair is split at its first "=", so "a=b=c" keeps the value "b=c" and "a="
                // keeps an empty value; pairs without "=" are skipped, and a later duplicate name
                // overwrites an earlier one.
                String[] pairs = cookieHeader.split(";");
                for (String pair : pairs) {
                    String[] keyValue = pair.trim().split("=", 2);
                    if (2 == keyValue.length) {
                        // Names that CookieHelper marks as ignored are dropped before the cookies
                        // are stored.
                        if (!CookieHelper.isIgnoredCookie(keyValue[0])) {
                            cookies.put(keyValue[0], keyValue[1]);
                        }
                    }
                }
                // This is set after the loop, so the stored session cookie from AppPreferences
                // replaces any JSESSIONID taken from the header.
                cookies.put("JSESSIONID", AppPreferences.getInternalStoreSessionCookie(context));
                CookieHelper.setCookies(cookies, cookieManager, context);

                String setCookie = cookieManager.getCookie(context.getString(2131756212) + AppStrings.COOKIE_URL_SUFFIX);
                // Only whether a cookie exists is logged ("[set]" or null), never its value.
                KReaderLog.warn("cookieManager setCookie = " + (setCookie != null ? "[set]" : null));

                String subscriptionUrl = UrlBuilder.getSubscriptionUrl(context);
                // Unlike the direct paths, this uses getSubscriptionUrl rather than the variant
                // with the sub parameter.
                launchStorePage(context, subscriptionUrl, BaseStoreActivity.StoreKind.SUBSCRIPTION);
            }
        }).executeOnThreadPool(new Void[0]);
    }

    public static void openSubscriptionUrl(Context context, String pageUrl) {
        // The URL is not rewritten; SUBSCRIPTION pages open in-app only in BW and TH builds, and
        // externally elsewhere.
        launchStorePage(context, pageUrl, BaseStoreActivity.StoreKind.SUBSCRIPTION);
    }
}
