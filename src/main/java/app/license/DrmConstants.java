/*
 * Holds the file names, algorithm names and sizes shared by the license and key-file code, plus
 * two display titles picked once per build variant. Numeric sizes are parsed from string literals
 * when the class loads. The iteration count comes from AppStrings at that same moment, so a value
 * that is not a decimal integer fails class initialization with a NumberFormatException. The main
 * and sub key and salt file names are built by appending suffixes to one base name each, so
 * renaming a base name renames both of its files.
 */
package app.license;

import jp.galnorex.kreader.android.epub.support.BuildVariant;

import util001.framework.init.AppStrings;

/**
 * Only static members are used, and being abstract it is never instantiated directly.
 */
public abstract class DrmConstants {
    public static final String apiKeyPublicKeyFile = "apikey_public.pem";
    public static final String aesAlgorithm = "AES";
    /**
     * The two CBC transformations differ only in the padding name; for AES's 16-byte block both
     * pad the same way.
     */
    public static final String aesCbcPkcs5Transformation = "AES/CBC/PKCS5Padding";
    public static final String aesCbcPkcs7Transformation = "AES/CBC/PKCS7Padding";
    /**
     * The bit and byte sizes describe the same 256-bit AES key (256 / 8 = 32), so changing one
     * means changing the other.
     */
    public static final int aesKeyBits = Integer.parseInt("256");
    public static final int aesKeyBytes = Integer.parseInt("32");
    /**
     * Not final because the static block below assigns it, together with protectTitle, according
     * to the build variant.
     */
    static String brandTitle;
    /**
     * Chunk size for the read loops in readStream and readPublicKeyBytes; it limits each read, not
     * the file size.
     */
    static final int bufferSize = Integer.parseInt("2048");
    static final String drmUnitZipFile = "DRMUnit.zip";
    static final String drmUnitZipSignatureFile = "DRMUnit.zip.ds";
    static final String drmXmlFile = "DRM.xml";
    static final String finalKeyFile = "contentskey.sec.final.key";
    public static final int formatVersion = Integer.parseInt("3");
    static final String initKeyName = "contentskey.sec.init.key";
    /**
     * Taken from AppStrings rather than a literal, so the count can change without touching this
     * class.
     */
    public static final int iterationCount = Integer.parseInt(AppStrings.iterationCountText);
    public static final int keyBits128 = Integer.parseInt("128");
    static final String licenseZipFile = "License.zip.cry";
    public static final int maxAsciiCode = Integer.parseInt("127");
    static final String pbkdf2Algorithm = "PBKDF2WithHmacSHA256";
    static final String privateKeyFile = "private.der.cry";
    static String protectTitle;
    static final String publicKeyFile = "public.pem";
    /**
     * The IV length equals the AES block size held in blockBytes below.
     */
    public static final int ivBytes = Integer.parseInt("16");
    public static final String opensslSaltPrefix = "Salted__";
    /**
     * The prefix is pure ASCII, so the platform default charset in getBytes yields the same eight
     * bytes everywhere.
     */
    public static final byte[] opensslSaltPrefixBytes = opensslSaltPrefix.getBytes();
    static final String rsaAlgorithm = "RSA";
    /**
     * With PKCS#1 v1.5 padding and a 2048-bit key, one RSA block can carry at most 256 - 11 = 245
     * bytes of plaintext.
     */
    static final String rsaPkcs1Transformation = "RSA/NONE/PKCS1Padding";
    /**
     * Modulus size used by generateAndStoreKeys when it creates the RSA key pair.
     */
    static final int rsaKeyBits = Integer.parseInt("2048");
    /**
     * Eight salt bytes, the length that follows the "Salted__" prefix in the OpenSSL salted
     * format.
     */
    public static final int saltBytes = Integer.parseInt("8");
    static final String secKeyA = "contentskey.sec.a";
    static final String secKeyB = "contentskey.sec.b";
    static final String secKeyC = "contentskey.sec.c";
    static final String secKeyD = "contentskey.sec.d";
    static final String secKeyE = "contentskey.sec.e";
    static final String secKeyF = "contentskey.sec.f";
    static final String secKeyG = "contentskey.sec.g";
    static final String secKeyH = "contentskey.sec.h";
    static final String secKeyI = "contentskey.sec.i";
    static final String secKeyJ = "contentskey.sec.j";
    static final String secKeyK = "contentskey.sec.k";
    static final String secKeyL = "contentskey.sec.l";
    static final String secKeyM = "contentskey.sec.m";
    static final String secKeyN = "contentskey.sec.n";
    static final String secKeyO = "contentskey.sec.o";
    static final String secKeyP = "contentskey.sec.p";
    static final String secKeyQ = "contentskey.sec.q";
    static final String secKeyR = "contentskey.sec.r";
    static final String secKeyS = "contentskey.sec.s";
    static final String secKeyT = "contentskey.sec.t";
    public static final String serverPublicKeyFile = "server_public.pem";
    static final String sha1Algorithm = "SHA1";
    static final String sharedContentsKeyFile = "SharedKeyContents.key.cry";
    static final String sharedContentsSectionA = "SharedKeyContents.key.cry.section.a";
    static final String sharedContentsSectionB = "SharedKeyContents.key.cry.section.b";
    static final String sharedContentsSectionC = "SharedKeyContents.key.cry.section.c";
    static final String sharedContentsSectionD = "SharedKeyContents.key.cry.section.d";
    static final String sharedContentsSectionE = "SharedKeyContents.key.cry.section.e";
    static final String sharedContentsSectionF = "SharedKeyContents.key.cry.section.f";
    static final String sharedContentsSectionG = "SharedKeyContents.key.cry.section.g";
    static final String sharedContentsSectionH = "SharedKeyContents.key.cry.section.h";
    static final String sharedLicenseKeyFile = "SharedKeyLicense.key.cry";
    static final String signatureAlgorithm = "SHA256WithRSA";
    static final String mainSecretName = "contentskey.sec.main";
    static final String subASecretName = "contentskey.sec.suba";
    static final String subBSecretName = "contentskey.sec.subb";
    /**
     * Derived names, for example mainKeyFile is "contentskey.sec.main.key" and mainSaltFile is
     * "contentskey.sec.main.salt".
     */
    static final String mainKeyFile = mainSecretName + ".key";
    static final String subAKeyFile = subASecretName + ".key";
    static final String subBKeyFile = subBSecretName + ".key";
    static final String mainSaltFile = mainSecretName + ".salt";
    static final String subASaltFile = subASecretName + ".salt";
    static final String subBSaltFile = subBSecretName + ".salt";
    static final String subSubKeyFile = "contentskey.sec.subsub.key";
    static final String subSubSubKeyFile = "contentskey.sec.subsubsub.key";
    /**
     * Header and footer end with a newline for writing; decodePem trims the footer before
     * matching, because readLine drops line endings.
     */
    static final String pemPublicHeader = "-----BEGIN PUBLIC KEY-----\n";
    static final String pemPublicFooter = "-----END PUBLIC KEY-----\n";
    public static final int blockBytes = Integer.parseInt("16");
    /**
     * The PEM body is written in lines of at most 64 characters.
     */
    static final int pemLineLength = Integer.parseInt("64");

    static {
        // The variant checks run in order, so the TW titles win if both checks are true; any other
        // build gets the default pair.
        if (BuildVariant.isTwBuild()) {
            brandTitle = "TAIWAN PAGE★ROAMER Android";
            protectTitle = "TAIWAN PAGE★ROAMER Protect";
        } else if (BuildVariant.isThBuild()) {
            brandTitle = "THAI PAGE★ROAMER Android";
            protectTitle = "THAI PAGE★ROAMER Protect";
        } else {
            brandTitle = "EXAMPLE PAGE★ROAMER Android";
            protectTitle = "PAGE★ROAMER Protect";
        }
    }
}
