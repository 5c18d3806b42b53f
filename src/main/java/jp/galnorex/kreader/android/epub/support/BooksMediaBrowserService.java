/*
 * Serves a media browser tree of books to allowed client packages. onGetRoot hands out either a
 * recommendation root or a resumed root, and onLoadChildren answers every node asynchronously
 * through FetchSectionsTask and then ParseSectionsTask. Those tasks cache the downloaded JSON in
 * sectionData and parse it with the nested SectionCatalog into catalogMap and clusters. They then
 * call back into loadResumedItems, loadFirstClusterItems or loadClusterItems to send the children.
 * Resumed items come from the local book database opened in onCreate, while cluster items come
 * only from the parsed JSON; onCreate must therefore run before any loading, and onDestroy
 * releases the session and closes the database.
 */
package jp.galnorex.kreader.android.epub.support;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bookshelf.ui.BookRecord;
import app.db.BookDatabase;
import app.db.DatabaseHelper;
import app.dialog.LayoutModes;
import media.BrowsableItems;
import media.PlayableItemBuilder;
import media.PlayableItems;
import media.RootHints;

import com.google.common.collect.ImmutableList;

import util001.framework.init.AppStrings;

public class BooksMediaBrowserService extends MediaBrowserServiceCompat {
    /**
     * Static, so every instance of the service shares it; onCreate reopens it and onDestroy closes
     * it.
     */
    private static SQLiteDatabase database;
    /**
     * Raw JSON stored by FetchSectionsTask; onGetRoot does not clear it, so it is downloaded again
     * only while it is null or empty.
     */
    String sectionData;
    /**
     * Recommendation clusters keyed by cluster id; onGetRoot sets this and clusters to null so
     * that ParseSectionsTask rebuilds both from sectionData on the next load.
     */
    HashMap catalogMap;
    /**
     * Discover clusters in JSON order; only the element at index 0 is ever offered to clients.
     */
    ArrayList clusters;
    /**
     * Media id of the section built from clusters.get(0) under the recommendation root; a load for
     * this id is answered by loadFirstClusterItems.
     */
    String firstClusterId;
    /**
     * Ids of the recommendation clusters listed under the recommendation root; ParseSectionsTask
     * serves a cluster's items only when its id is in here.
     */
    ArrayList loadedClusterIds;
    /**
     * Set by onGetRoot to record which of the two roots it returned last.
     */
    boolean resumedRoot = false;
    private BookDatabase bookDatabase;
    private MediaSessionCompat mediaSession;

    /**
     * Builds playable items for the books named by the stored uuid and sends them. A null uuid, or
     * a uuid with no book in bookDatabase, is skipped, so the result can be an empty list.
     */
    final void loadResumedItems(final MediaBrowserServiceCompat.Result result) {
        ArrayList arraylist = new ArrayList();
        // The id query parameter of each link is the MD5 hex of the layout mode's string form,
        // computed once for all items.
        String id = md5(String.valueOf(LayoutModes.getLayoutMode(this)));
        ArrayList arraylist1 = new ArrayList();
        // The candidate list holds the single uuid read from AppPreferences, which the loop may
        // find to be null.
        arraylist1.add(AppPreferences.getUncaughtExceptionUuid(this));
        if (arraylist1.isEmpty()) {
            result.sendResult(ImmutableList.copyOf(arraylist.toArray()));
            return;
        }

        Iterator iterator = arraylist1.iterator();
        while (iterator.hasNext()) {
            String uuid = (String) iterator.next();
            if (uuid == null) {
                continue;
            }
            BookRecord book = (BookRecord) this.bookDatabase.findBook(uuid);
            if (book == null) {
                continue;
            }

            // 3 marks a comic, 1 any other book
            int flags;
            if (book.isHidden()) {
                flags = 3;
            } else {
                flags = 1;
            }

            Uri uri;
            if (BuildVariant.isBwBuild()) {
                uri = Uri.parse("galnorex3://viewer?uuid=" + uuid + "&id=" + id);
            } else if (BuildVariant.isThBuild()) {
                uri = Uri.parse("thbwapp3://viewer?uuid=" + uuid + "&id=" + id);
            } else {
                uri = null;
            }

            KReaderLog.warn(book.getTitle());
            KReaderLog.warn(book.getTitleParts()[1]);
            KReaderLog.warn(book.getCoverUri());
            // This build makes no link (uri stays null): the log line shows it rather than stopping on it.
            KReaderLog.warn(String.valueOf(uri));
            KReaderLog.warn("isComic : " + book.isHidden());
            KReaderLog.warn("progress : " + book.getProgress());
            KReaderLog.warn("update : " + book.getUpdateTime());

            // The subtitle is element 1 of getTitleParts(), so that array needs at least two
            // entries; flags, progress and update time are carried into the media item alongside
            // the cover URI.
            arraylist.add(((PlayableItemBuilder) ((PlayableItemBuilder) ((PlayableItemBuilder) ((PlayableItemBuilder) ((PlayableItemBuilder) ((PlayableItemBuilder) PlayableItems.builder().setTitle(book.getTitle()))
                    .setSubtitle(book.getTitleParts()[1])).setMediaId(uuid)).setIconUri(Uri.parse(book.getCoverUri()))).setUri(uri)).setFlags(flags))
                    .setProgress(book.getProgress()).setModifiedTime(book.getUpdateTime()).build().toMediaItem());
        }

        result.sendResult(ImmutableList.copyOf(arraylist.toArray()));
    }

    /**
     * Sends the items of the first discover cluster as browsable items, so clusters must hold at
     * least one cluster. Flags come from ClusterItem.getType: 3 for a COMIC item and 1 for any
     * other, the same codes loadResumedItems uses.
     */
    final void loadFirstClusterItems(final MediaBrowserServiceCompat.Result result) {
        ArrayList arraylist = new ArrayList();
        Iterator iterator = ((SectionCatalog.Cluster) clusters.get(0)).getItems().iterator();
        do {
            if (!iterator.hasNext())
                break;
            SectionCatalog.Cluster.ClusterItem clusteritem = (SectionCatalog.Cluster.ClusterItem) iterator.next();
            arraylist.add(BrowsableItems.builder()
                    .setTitle(clusteritem.getTitle())
                    .setSubtitle(clusteritem.getAuthor())
                    .setMediaId(clusteritem.getBookId())
                    .setIconUri(Uri.parse(clusteritem.getCoverUri()))
                    .setUri(Uri.parse(clusteritem.getActionUri()))
                    .setFlags(clusteritem.getType())
                    .setPageCount(clusteritem.getPageCount())
                    .setPrice(clusteritem.getPrice())
                    .build()
                    .toMediaItem());
        } while (true);

        ImmutableList mediaItems = ImmutableList.copyOf(arraylist.toArray());
        result.sendResult(mediaItems);
    }

    /**
     * Same mapping as loadFirstClusterItems, but for the recommendation cluster stored in
     * catalogMap under id s; ParseSectionsTask calls it only for ids in loadedClusterIds.
     */
    final void loadClusterItems(final MediaBrowserServiceCompat.Result result, String s) {
        ArrayList arraylist = new ArrayList();
        Iterator iterator = ((SectionCatalog.Cluster) catalogMap.get(s)).getItems().iterator();
        do {
            if (!iterator.hasNext())
                break;
            SectionCatalog.Cluster.ClusterItem clusteritem = (SectionCatalog.Cluster.ClusterItem) iterator.next();
            arraylist.add(BrowsableItems.builder()
                    .setTitle(clusteritem.getTitle())
                    .setSubtitle(clusteritem.getAuthor())
                    .setMediaId(clusteritem.getBookId())
                    .setIconUri(Uri.parse(clusteritem.getCoverUri()))
                    .setUri(Uri.parse(clusteritem.getActionUri()))
                    .setFlags(clusteritem.getType())
                    .setPageCount(clusteritem.getPageCount())
                    .setPrice(clusteritem.getPrice())
                    .build()
                    .toMediaItem());
        } while (true);

        ImmutableList mediaItems = ImmutableList.copyOf(arraylist.toArray());
        result.sendResult(mediaItems);
    }

    /**
     * A client gets a null root, and so no connection, when its package is not allowed or its
     * hints carry neither flag. The recommendation hint wins when both are present. Clearing
     * catalogMap and clusters first forces the next load to re-parse the cached sectionData.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle bundle) {
        KReaderLog.warn("BooksMediaBrowserService.onGetRoot()");
        KReaderLog.warn((new StringBuilder()).append("BooksMediaBrowserService.onGetRoot() - clientPackageName : ").append(clientPackageName).toString());
        KReaderLog.warn((new StringBuilder()).append("BooksMediaBrowserService.onGetRoot() - clientUid         : ").append(clientUid).toString());
        KReaderLog.warn((new StringBuilder()).append("BooksMediaBrowserService.onGetRoot() - isPackageAllowed : ").append(RootHints.isPackageAllowed(clientPackageName)).toString());
        KReaderLog.warn((new StringBuilder()).append("BooksMediaBrowserService.onGetRoot() - hasRecommendationRootHints : ").append(RootHints.hasRecommendationHint(bundle)).toString());
        KReaderLog.warn((new StringBuilder()).append("BooksMediaBrowserService.onGetRoot() - hasResumedRootHints        : ").append(RootHints.hasResumedHint(bundle)).toString());
        catalogMap = null;
        clusters = null;

        if (!RootHints.isPackageAllowed(clientPackageName))
            return null;

        if (!RootHints.hasRecommendationHint(bundle)) {
            if (!RootHints.hasResumedHint(bundle))
                return null;
        } else {
            resumedRoot = false;
            return new BrowserRoot("recommendation_root_id", null);
        }

        resumedRoot = true;
        return new BrowserRoot("resumed_root_id", null);
    }

    /**
     * detach() tells the browser library that the result will be sent later, because the library
     * rejects a return from onLoadChildren that calls neither detach() nor sendResult(). The
     * no-argument Handler is bound to the calling thread's Looper. As a result the download runs
     * on a fresh single-thread executor, while parsing and sendResult come back to this thread.
     */
    @Override
    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result result) {
        KReaderLog.warn("BooksMediaBrowserService.onLoadChildren()");
        KReaderLog.warn((new StringBuilder()).append("BooksMediaBrowserService.onLoadChildren() - parentId : ").append(parentId).toString());
        result.detach();
        Handler handler = new Handler();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new FetchSectionsTask(this, handler, parentId, result));
        // shutdown() lets the queued task finish and then frees the thread; the executor accepts
        // no further work.
        executor.shutdown();
    }

    /**
     * Opens the readable database into the static field and wraps it in bookDatabase for
     * loadResumedItems. It also publishes a new media session's token to connecting clients.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        database = (new DatabaseHelper(getApplicationContext())).getReadableDatabase();
        this.bookDatabase = new BookDatabase(this, database);
        MediaSessionCompat mediasessioncompat = new MediaSessionCompat(this, BooksMediaBrowserService.class.getSimpleName());
        setSessionToken(mediasessioncompat.getSessionToken());
        mediaSession = mediasessioncompat;
        KReaderLog.warn("BooksMediaBrowserService.onCreate()");
    }

    /**
     * Releases the session before closing the shared database, then lets the base class finish.
     */
    @Override
    public void onDestroy() {
        mediaSession.release();
        database.close();
        super.onDestroy();
    }

    /**
     * Returns the lowercase hex MD5 of the bytes of s in the platform default charset, always 32
     * characters, or an empty string if MD5 is unavailable.
     */
    public String md5(String s) {
        int i;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(s.getBytes());
            byte[] messageDigest = md.digest();
            StringBuffer hexString = new StringBuffer();
            i = 0;
            do {
                if (i >= messageDigest.length)
                    break;
                // Masking with 0xff turns a signed byte into 0 to 255: byte -1 becomes 255 and
                // prints as ff, whereas the unmasked value would format as ffffffff.
                hexString.append(String.format("%02x", Integer.valueOf(messageDigest[i] & 0xff)));
                i++;
            } while (true);
            s = hexString.toString();
            return s;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Parses the section JSON once in the constructor and turns its recommendations and discover
     * arrays into Cluster objects on request. If the content is not valid JSON, the exception is
     * printed and both arrays stay null, so both build methods return empty results.
     */
    class SectionCatalog {
        JSONArray discover;
        JSONObject root;
        JSONArray recommendations;

        SectionCatalog(String content) {
            try {
                root = new JSONObject(content);
                KReaderLog.debug(root.toString(4));
                recommendations = JsonUtils.optJSONArray("recommendations", root);
                KReaderLog.warn((new StringBuilder()).append("recommend : ").append(recommendations).toString());
                discover = JsonUtils.optJSONArray("discover", root);
                KReaderLog.warn((new StringBuilder()).append("discover : ").append(discover).toString());
            } catch (JSONException jsonexception) {
                jsonexception.printStackTrace();
            }
        }

        /**
         * Keeps discover clusters in JSON order, which matters because only index 0 is offered. An
         * entry that throws a JSONException is logged and left out, so later clusters move down
         * one index.
         */
        ArrayList buildDiscoverClusters() {
            ArrayList<Cluster> clusters = new ArrayList<Cluster>();
            if (discover == null) {
                return clusters;
            } else {
                for (int i = 0; i < discover.length(); i++) {
                    try {
                        JSONObject obj = (JSONObject) discover.get(i);
                        Cluster cluster = new Cluster();
                        cluster.setId(readString("clusterId", obj));
                        cluster.setTitle(readString("title", obj));
                        JSONArray items = JsonUtils.optJSONArray("item", obj);
                        cluster.parseItems(items);
                        clusters.add(cluster);
                    } catch (JSONException ex) {
                        KReaderLog.error(ex.getMessage());
                    }
                }

                return clusters;
            }
        }

        /**
         * Normalises a field to AppStrings.EMPTY_VALUE when the key is missing, holds JSON null,
         * or is empty as judged by EpubTextUtils.isNullOrEmpty, so callers never receive null from
         * here.
         */
        String readString(String key, JSONObject obj) throws JSONException {
            if (obj.isNull(key)) {
                return AppStrings.EMPTY_VALUE;
            } else {
                String value = obj.getString(key);
                if (EpubTextUtils.isNullOrEmpty(value)) {
                    value = AppStrings.EMPTY_VALUE;
                }
                return value;
            }
        }

        /**
         * Recommendation clusters are keyed by clusterId in a HashMap. Two clusters with the same
         * id keep only the later one, and iteration order follows the map rather than the JSON.
         * Unlike discover clusters, these also get a subtitle.
         */
        HashMap buildRecommendationMap() {
            HashMap<String, Cluster> clusterMap = new HashMap<String, Cluster>();
            if (recommendations == null) {
                return clusterMap;
            } else {
                for (int i = 0; i < recommendations.length(); i++) {
                    try {
                        JSONObject obj = (JSONObject) recommendations.get(i);
                        KReaderLog.debug(recommendations.toString(4));
                        Cluster cluster = new Cluster();
                        cluster.setId(readString("clusterId", obj));
                        cluster.setTitle(readString("title", obj));
                        cluster.setSubtitle(readString("subtitle", obj));
                        JSONArray array = JsonUtils.optJSONArray("item", obj);
                        cluster.parseItems(array);
                        clusterMap.put(cluster.getId(), cluster);
                    } catch (JSONException ex) {
                        KReaderLog.error(ex.getMessage());
                    }
                }

                return clusterMap;
            }
        }

        /**
         * Holds one cluster's id, titles and parsed ClusterItem list; the id doubles as the media
         * id clients use to open the cluster.
         */
        class Cluster {
            ArrayList items = new ArrayList();
            String id;
            String subtitle;
            String title;

            public ArrayList getItems() {
                return items;
            }

            public String getId() {
                return id;
            }

            public String getSubtitle() {
                return subtitle;
            }

            public String getTitle() {
                return title;
            }

            /**
             * Appends one ClusterItem per object in the array; a null array leaves the list empty,
             * and a JSONException while reading one item's fields skips just that item.
             */
            void parseItems(JSONArray jsonArray) throws JSONException {
                if (jsonArray == null)
                    return;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = (JSONObject) jsonArray.get(i);
                    try {
                        ClusterItem item = new ClusterItem();
                        item.setId(readString("id", obj));
                        item.setTitle(readString("title", obj));
                        item.setBookId(readString("bookId", obj));
                        item.setAuthor(readString("author", obj));
                        item.setActionUri(readString("mediaActionUri", obj));
                        item.setCoverUri(readString("bookCoverUri", obj));
                        item.setBookType(readString("bookType", obj));
                        item.setPageCount(JsonUtils.optString("pageCount", obj));
                        item.setPrice(readString("price", obj));
                        items.add(item);
                    } catch (JSONException ex) {
                        KReaderLog.error(ex.getMessage());
                    }
                }
            }

            public void setId(String clusterId) {
                id = clusterId;
            }

            public void setSubtitle(String subtitle) {
                this.subtitle = subtitle;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            class ClusterItem {
                String author;
                String bookId;
                String actionUri;
                String coverUri;
                String id;
                String price;
                int pageCount;
                int type;
                String title;

                public String getAuthor() {
                    return author;
                }

                public String getCoverUri() {
                    return coverUri;
                }

                public int getType() {
                    return type;
                }

                public String getBookId() {
                    return bookId;
                }

                public String getActionUri() {
                    return actionUri;
                }

                public int getPageCount() {
                    return pageCount;
                }

                public String getPrice() {
                    return price;
                }

                public String getTitle() {
                    return title;
                }

                public void setAuthor(String author) {
                    this.author = author;
                }

                public void setCoverUri(String coverUri) {
                    this.coverUri = coverUri;
                }

                /**
                 * Only the exact, case-sensitive string COMIC maps to 3; any other string maps to
                 * 1.
                 */
                public void setBookType(String bookType) {
                    byte bookType1;
                    if (bookType.equals("COMIC")) {
                        bookType1 = 3;
                    } else {
                        bookType1 = 1;
                    }
                    type = bookType1;
                }

                public void setBookId(String bookId) {
                    this.bookId = bookId;
                }

                public void setId(String clusterItemId) {
                    id = clusterItemId;
                }

                public void setActionUri(String actionUri) {
                    this.actionUri = actionUri;
                }

                /**
                 * A null value gives 0. Otherwise the string must be a decimal integer, e.g. "120"
                 * gives 120; anything else makes Integer.parseInt throw NumberFormatException,
                 * which is not a JSONException.
                 */
                public void setPageCount(String pageCount) {
                    int pageCountInt;
                    if (pageCount == null) {
                        pageCountInt = 0;
                    } else {
                        pageCountInt = Integer.parseInt(pageCount);
                    }
                    this.pageCount = pageCountInt;
                }

                public void setPrice(String price) {
                    this.price = price;
                }

                public void setTitle(String title) {
                    this.title = title;
                }
            }
        }
    }
}
