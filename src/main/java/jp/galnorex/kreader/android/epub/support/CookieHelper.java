package jp.galnorex.kreader.android.epub.support;

import android.content.Context;
import android.webkit.CookieManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.galnorex.kreader.android.epub.R;

import util001.framework.init.AppStrings;

/**
 * The cookies that the store's web pages share with the app: read from and written to the
 * WebView's CookieManager for the store host, and kept across runs in the portal cookies
 * preference.
 */
public final class CookieHelper {

    private CookieHelper() {
    }

    private static String storeUrl(Context context) {
        return context.getString(R.string.service_host) + AppStrings.cookiePath;
    }

    /**
     * "a=1; b=2" as a map. A url (anything with "://") is read as the cookies that the
     * CookieManager holds for it.
     */
    public static HashMap<String, String> parseCookies(String cookies) {
        if (cookies != null && cookies.contains("://")) {
            cookies = CookieManager.getInstance().getCookie(cookies);
        }
        HashMap<String, String> map = new HashMap<>();
        if (cookies == null) {
            return map;
        }
        for (String pair : cookies.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return map;
    }

    public static HashMap<String, String> getCookies(String url) {
        return parseCookies(getCookieString(url));
    }

    public static String getCookieString(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    /**
     * True for the attribute names of a Set-Cookie line (path, domain, expires ...), which are
     * not cookies themselves.
     */
    public static boolean isIgnoredCookie(String name) {
        switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "path":
            case "domain":
            case "expires":
            case "max-age":
            case "comment":
            case "version":
            case "samesite":
                return true;
            default:
                return false;
        }
    }

    /**
     * Writes each cookie into the manager (the shared one when null) for the store host.
     */
    public static void setCookies(Map<?, ?> cookies, CookieManager manager, Context context) {
        if (manager == null) {
            manager = CookieManager.getInstance();
        }
        manager.setAcceptCookie(true);
        String url = storeUrl(context);
        for (Map.Entry<?, ?> cookie : cookies.entrySet()) {
            manager.setCookie(url, cookie.getKey() + "=" + cookie.getValue());
        }
        manager.flush();
    }

    /**
     * Removes every cookie.
     */
    public static void clear(CookieManager manager) {
        if (manager == null) {
            manager = CookieManager.getInstance();
        }
        manager.removeAllCookies(null);
        manager.flush();
    }

    /**
     * Keeps the store host's cookies in the portal cookies preference, from which the splash
     * screen sets them again on the next start.
     */
    public static void save(Context context) {
        String cookies = getCookieString(storeUrl(context));
        if (cookies != null) {
            AppPreferences.setPortalCookies(context, cookies);
        }
    }

    /**
     * Writes the manager's cookies through to storage.
     */
    public static void syncCookies(Context context) {
        CookieManager.getInstance().flush();
    }
}
