/*
 * Builds static constants once at class initialization: a key and a DefaultProxyBuilder are passed
 * together, named "Auth.PROXY_API", into PROXY_API, while PROXY is created separately.
 */
package auth;

public abstract class AuthApi {
    public static final m2.a_2 PROXY;

    public static final r2.a_2 PROXY_API;

    private static final r2.a_2.a_3 clientBuilder;

    private static final r2.a_2.g_2 clientKey;

    static {
        final r2.a_2.g_2 key = new r2.a_2.g_2();
        clientKey = key;
        DefaultProxyBuilder defaultProxyBuilder = new DefaultProxyBuilder();
        clientBuilder = defaultProxyBuilder;
        PROXY_API = new r2.a_2("Auth.PROXY_API", defaultProxyBuilder, key);
        PROXY = new D2.e_2();
    }
}
