/*
 * Sets the serif and sans font names once, when the class loads, from the build variant. The TW
 * build is checked before the TH build, and any other build gets a default pair.
 */
package app.font;

import jp.galnorex.kreader.android.epub.support.BuildVariant;

public abstract class FontNames {

    public static String serifFontName;
    public static String sansFontName;

    static {
        if (BuildVariant.isTwBuild()) {
            sansFontName = "AR UDJingXiHeiE1XU30 EB";
            serifFontName = "AR MingU30 DB";
        } else if (BuildVariant.isThBuild()) {
            sansFontName = "NotoSansThaiJP-Regular";
            serifFontName = "ChiangsaenNoto";
        } else {
            sansFontName = "OGothicMB101Pr6N-Medium";
            serifFontName = "ORyuminPr6N-Reg";
        }
    }
}
