/*
 * Process-wide holder that builds every download-related service once and hands them out. init
 * must run before getInstance, which otherwise throws IllegalStateException. The constructor wires
 * each service to its own API client and endpoint set, all sharing one UrlHttpClient. The getters
 * only return the instances made at construction; nothing is rebuilt after the first init.
 */
package app.download;

import android.content.Context;

import app.galnorex.api.CommonKeyClient;
import app.galnorex.api.CatalogClient;
import app.galnorex.api.ContentFileClient;
import app.galnorex.api.DeviceRegistrationClient;
import app.galnorex.api.FileDownloadClient;
import app.galnorex.api.HttpTokenService;
import app.galnorex.api.ItemDetailClient;
import app.galnorex.api.LicenseKeyClient;
import app.galnorex.api.SignedUrlClient;
import app.galnorex.api.VolumeClient;
import app.endpoints.CatalogEndpoints;
import app.endpoints.CommonKeyEndpoints;
import app.endpoints.ContentFileEndpoints;
import app.endpoints.DeviceRegistrationEndpoints;
import app.endpoints.FileDownloadEndpoints;
import app.endpoints.ItemDetailEndpoints;
import app.endpoints.LicenseKeyEndpoints;
import app.endpoints.SignedUrlEndpoints;
import app.endpoints.TokenEndpoints;
import app.endpoints.VolumeEndpoints;
import app.http.UrlHttpClient;

public class DownloadServices {

    /**
     * volatile lets the double-checked locking in init publish a fully constructed instance to
     * other threads.
     */
    private static volatile DownloadServices instance;

    private final Authenticator authenticator;
    private final PackDownloader packDownloader;
    private final PackFetcher packFetcher;
    private final BookDownloader bookDownloader;
    private final FileSaver fileSaver;
    private final KeyFetcher keyFetcher;
    private final BookContentSource contentSource;
    private final BookFileSource fileSource;

    /**
     * Receives the application context. SignedUrlEndpoints is the only endpoint set built without
     * one.
     */
    private DownloadServices(Context context) {
        // This one client is shared by all ten API clients created below.
        UrlHttpClient httpClient = new UrlHttpClient();
        this.authenticator = new ServerAuthenticator(
                new HttpTokenService(httpClient, new TokenEndpoints(context))
        );
        this.packDownloader = new HttpPackDownloader(
                new SignedUrlClient(httpClient, new SignedUrlEndpoints())
        );
        // This service is the only one here that takes two clients.
        this.packFetcher = new EncryptedDownloader(
                new VolumeClient(httpClient, new VolumeEndpoints(context)),
                new ItemDetailClient(httpClient, new ItemDetailEndpoints(context)));
        this.bookDownloader = new BookFileDownloader(
                new ContentFileClient(httpClient, new ContentFileEndpoints(context)),
                new LicenseKeyClient(httpClient, new LicenseKeyEndpoints(context))
        );
        this.fileSaver = new FileDownloader(
                new FileDownloadClient(httpClient, new FileDownloadEndpoints(context))
        );
        this.keyFetcher = new MetadataFetcher(
                new DeviceRegistrationClient(httpClient, new DeviceRegistrationEndpoints(context))
        );
        this.contentSource = new BookContentDownloader(
                new CommonKeyClient(httpClient, new CommonKeyEndpoints(context))
        );
        this.fileSource = new BookFileDownloader2(
                new CatalogClient(httpClient, new CatalogEndpoints(context))
        );
    }

    /**
     * Throws instead of building lazily, because construction needs a Context that only init
     * receives.
     */
    public static DownloadServices getInstance() {
        if (instance == null) {
            throw new IllegalStateException("not initialized");
        }
        return instance;
    }

    public static void init(Context context) {
        // The first check skips locking once initialized; the second, inside the lock, keeps two
        // racing callers from both constructing. Calls after the first are ignored, whatever
        // context they pass.
        if (instance == null) {
            synchronized(DownloadServices.class) {
                if (instance == null) {
                    // Holding the application context keeps no activity reachable from this
                    // singleton.
                    instance = new DownloadServices(context.getApplicationContext());
                }
            }
        }
    }

    public Authenticator getAuthenticator() {
        return this.authenticator;
    }

    public PackDownloader getPackDownloader() {
        return this.packDownloader;
    }

    public PackFetcher getPackFetcher() {
        return this.packFetcher;
    }

    public BookDownloader getBookDownloader() {
        return this.bookDownloader;
    }

    public FileSaver getFileSaver() {
        return this.fileSaver;
    }

    /**
     * Returns the KeyFetcher field, which holds the MetadataFetcher built in the constructor.
     */
    public KeyFetcher getMetadataFetcher() {
        return this.keyFetcher;
    }

    public BookContentSource getContentDownloader() {
        return this.contentSource;
    }

    public BookFileSource getFileDownloader() {
        return this.fileSource;
    }
}
