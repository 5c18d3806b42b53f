/*
 * Checks whether the running package's first signature, as a character string, equals a value
 * decoded from a string resource. A missing signature or a failed package lookup gives false.
 */
package app.license;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import jp.galnorex.kreader.android.epub.support.KReaderLog;

public abstract class SignatureVerifier
{
    public SignatureVerifier()
    {
    }

    // Compares the app's first signing signature with the expected value kept in resources.
    public static boolean verifySignature(Context context)
    {
        try
        {
            PackageInfo packageinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 64);
            // A null signatures array counts as empty and falls through to the final return false.
            int i = packageinfo.signatures == null ? 0 : packageinfo.signatures.length;
            if (i > 0) {
                Signature signature = packageinfo.signatures[0];
                // j is 0 only while logging is enabled; both branches compare in the same way, and
                // the first also logs the signature string.
                int j = KReaderLog.enabled ? 0 : 1;
                if (j == 0) {
                    KReaderLog.debug(signature.toCharsString());
                    return signature.toCharsString().equals(CryptoUtil.decryptBase64Text(context.getString(2131756241)));
                } else {
                    return signature.toCharsString().equals(CryptoUtil.decryptBase64Text(context.getString(2131756241)));
                }
            }
        }
        catch(PackageManager.NameNotFoundException namenotfoundexception)
        {
            if (KReaderLog.enabled){
            KReaderLog.error(namenotfoundexception.getMessage(), namenotfoundexception);
            }
            return false;
        }
        return false;
    }
}
