/*
 * Fills the identifier into the account URL format and sends an authenticated GET, adding a
 * loginState parameter only when LoginState.isBwLoginAll is true.
 */
package app.sync;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.LoginState;
import util001.framework.init.AppStrings;

public class UserDataFetcher extends AuthenticatedApiRequest
{
    private static String urlFormat = ApiClient.withBaseUrl(ApiPaths.accountPath);

    @Override
    protected int getTimeout()
    {
        return 6000;
    }

    public ApiResultCode fetchUserData(Context paramContext, String paramString)
            throws EpubException {
        Map localMap = null;
        if (LoginState.isBwLoginAll(paramContext)) {
            localMap = new HashMap();
            localMap.put("loginState", AppStrings.SB);
        }
        // String.format substitutes paramString into the account URL; without that login state,
        // the parameter map stays null.
        String str = String.format(urlFormat, paramString);
        return get(str, localMap, paramContext);
    }
}
