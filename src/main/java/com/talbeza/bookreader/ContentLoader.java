/*
 * Converts reading-position references into range CFI strings on a background worker and reports
 * them back through a callback. Callers submit a LoadRequest with request(). TrackingQueue feeds
 * it to LoaderThread and also keeps it in a list until its results are delivered or it is
 * cancelled. The worker either builds a CFI from a span-format anchor or DOM position, using a
 * SpanIndex loaded through ContentCache, or passes a well-formed CFI through, and posts the
 * results to the main looper. deliverResults turns them into PageInfo entries whose status records
 * conversion, pass-through, failure or a change to the item while the request was queued.
 */
package com.talbeza.bookreader;

import android.os.Handler;
import android.os.Looper;

import epub.NavLink;

import image.pipeline.AbstractRequest;
import image.pipeline.WorkerThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.welvimex.android.mars.core.FileProvider;

import org.xmlpull.v1.XmlPullParserException;

class ContentLoader {

    /**
     * Orders the copy of the parameters that each resolve method walks; results are still written
     * back in the caller's order.
     */
    private static final Comparator ITEM_ORDER = new ObjectComparator();

    private final FileProvider fileProvider;
    private final NavLink[] navLinks;
    private final ContentCache cache;
    private final TrackingQueue queue;
    private final WorkerThread loaderThread;
    /**
     * Bound to the main looper whatever thread builds the loader, so posted result and error
     * runnables run there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by close(); dispatch checks it before resolving, so a request taken after closing is
     * resolved no further and dispatch posts nothing for it.
     */
    private boolean closed;

    ContentLoader(FileProvider fileProvider, NavLink[] navLinks, ContentCache cache) {
        this.fileProvider = fileProvider;
        this.navLinks = navLinks;
        this.cache = cache;
        this.queue = new TrackingQueue();
        // The worker starts at construction and reads from the same TrackingQueue that request()
        // fills.
        this.loaderThread = new LoaderThread(queue);
        loaderThread.start();
    }

    /**
     * Orders two parameters by the natural String order of their uri, so a null uri throws
     * NullPointerException.
     */
    public static int compareParams(RequestParam first, RequestParam second) {
        return compareUris(first, second);
    }

    /**
     * Scans the nav links in order and returns the matching link's getPosition() value, not its array
     * position. Returns -1 when no link has this idref.
     */
    private int findSpineIndex(String idref) {
        NavLink[] array = navLinks;
        int n = array.length;
        int i = 0;
        while (i < n) {
            final NavLink navLink = array[i];
            boolean b;
            if (!navLink.getEntry().getId().equals(idref)) {
                b = false;
            } else {
                b = true;
            }
            if (b) {
                return navLink.getPosition();
            }
            ++i;
        }
        return -1;
    }

    // Identity lookup; -1 when the element is absent.
    private static int indexOf(Object[] array, Object o) {
        int i = 0;
        while (i < array.length) {
            if (array[i] == o) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    private static int compareUris(RequestParam a, RequestParam b) {
        return a.uri.compareTo(b.uri);
    }

    /**
     * Returns the parsed SpanIndex for an item from the cache when present, otherwise loads it
     * through fileProvider and stores it. Any IO, XML or runtime failure yields null and nothing
     * is cached, so the next lookup for that item tries to load again.
     */
    private SpanIndex loadItemRecord(String itemId) {
        SpanIndex entry;
        if ((entry = cache.getEntry(itemId)) != null) {
            return entry;
        }
        try {
            entry = SpanIndex.load(fileProvider, itemId);
        } catch (IOException ex) {
            return null;
        } catch (XmlPullParserException ex2) {
            return null;
        } catch (RuntimeException ex3) {
            return null;
        }
        cache.putEntry(itemId, entry);
        return entry;
    }

    /**
     * Tells deliverResults whether a uri came from conversion: true when the original parameter
     * uri has the form that this request type converts, false when a well-formed CFI was passed
     * through unchanged.
     */
    private static boolean canConvert(RequestType requestType, String spanFormat) {
        switch (requestType) {
            case DOM_POSITION: {
                return PageLinkUtils.hasDomPosition(spanFormat);
            }
            case SPAN_FORMAT: {
                return PageLinkUtils.hasSpanFormat(spanFormat);
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Cancels each tracked request and calls its callback with null on the calling thread, then
     * empties the underlying queue so the worker never takes those requests. A request already
     * being resolved stays cancelled, so deliverResults drops its results instead of calling back
     * a second time.
     */
    void reset() {
        queue.cancelAll();
        queue.clear();
    }

    /**
     * Marks the item on every tracked request, whether queued or in progress. At delivery, slots
     * for that item become CANCELLED even if resolution succeeded.
     */
    void notifyChanged(String itemId) {
        queue.notifyChanged(itemId);
    }

    /**
     * closed is set before reset so the worker drops whatever it takes next; the worker is
     * cancelled and the cache emptied after that.
     */
    void close() {
        closed = true;
        reset();
        loaderThread.cancel();
        cache.clear();
    }

    /**
     * b becomes LoadRequest.checkSpine, which makes pass-through CFIs subject to isValidRange. The
     * callback gets one PageInfo per element of array, in the same order.
     */
    void request(RequestType requestType, RequestParam[] array, boolean b, LayoutResultCallback callback) {
        queue.addRequest(new LoadRequest(requestType, array, b, callback));
    }

    class LoaderThread extends WorkerThread
    {

        /**
         * Each queued item is cast here, so only LoadRequest objects may reach the queue.
         */
        @Override
        public void process(final AbstractRequest request) {
            dispatch((LoadRequest)request);
        }

        /**
         * Runs on the worker thread. The results are posted to the main looper together with this
         * thread and the request rather than delivered here.
         */
        public void dispatch(final LoadRequest loadRequest) {
            if (closed) {
                return;
            }
            String[] results = null;
            switch (loadRequest.type) {
                case SPAN_FORMAT: {
                    results = resolveSpanFormats(loadRequest.params, loadRequest.checkSpine);
                    break;
                }
                case DOM_POSITION: {
                    results = resolveDomPositions(loadRequest.params, loadRequest.checkSpine);
                    break;
                }
                default: {
                    throw new IllegalStateException();
                }
            }
            mainHandler.post(new ArgsRunnable(this, loadRequest, results));
        }

        private String[] resolveSpanFormats(RequestParam[] params, boolean checkSpine) {
            // Sorting a copy leaves params in caller order; each sorted element is mapped back to
            // its slot by identity, so results[i] lines up with params[i].
            final RequestParam[] copy = Arrays.copyOf(params, params.length);
            Arrays.sort(copy, ITEM_ORDER);
            // Slots left null become FAILED at delivery.
            final String[] results = new String[params.length];
            for (final RequestParam requestParam : copy) {
                final int index = indexOf(params, requestParam);
                // Span-format uris are converted. Any other uri must already be a well-formed CFI
                // and, when checkSpine is set, a range that isValidRange accepts, to pass through
                // unchanged.
                if (PageLinkUtils.hasSpanFormat(requestParam.uri)) {
                    final FormatAnchor anchor = FormatAnchor.parse(requestParam.uri);
                    if (anchor != null) {
                        results[index] = this.buildSpanCfi(anchor);
                    }
                } else if (app.epubcfi.EpubCfi.isWellFormed(requestParam.uri) && (!checkSpine || this.isValidRange(requestParam.uri))) {
                    results[index] = requestParam.uri;
                }
            }
            return results;
        }

        private String[] resolveDomPositions(RequestParam[] params, boolean checkSpine) {
            final RequestParam[] copy = Arrays.copyOf(params, params.length);
            Arrays.sort(copy, ITEM_ORDER);
            final String[] results = new String[params.length];
            for (final RequestParam requestParam : copy) {
                final int index = indexOf(params, requestParam);
                // Same scheme as resolveSpanFormats, but the convertible form here is a DOM
                // position.
                if (PageLinkUtils.hasDomPosition(requestParam.uri)) {
                    final DomPosition position = DomPosition.parse(requestParam.uri);
                    if (position != null) {
                        results[index] = this.buildDomCfi(position);
                    }
                } else if (app.epubcfi.EpubCfi.isWellFormed(requestParam.uri) && (!checkSpine || this.isValidRange(requestParam.uri))) {
                    results[index] = requestParam.uri;
                }
            }
            return results;
        }

        /**
         * Accepts a range CFI only if it splits into exactly three parts, its spine index lies
         * within navLinks, the item's SpanIndex loads, both joined paths resolve to nodes, both
         * offsets parse as ints and SpanIndex.precedes accepts start against end.
         */
        private boolean isValidRange(String uri) {
            final ArrayList splitParts = app.epubcfi.EpubCfi.splitParts(uri);
            if (splitParts.size() != 3) {
                return false;
            }
            final int spineIndex = app.epubcfi.EpubCfi.parseSpineIndex(uri);
            // The parsed spine index is used directly as an array index into navLinks.
            if (spineIndex < 0 || spineIndex >= navLinks.length) {
                return false;
            }
            final String id = navLinks[spineIndex].getEntry().getId();
            final SpanIndex loadItemRecord = loadItemRecord(id);
            if (loadItemRecord == null) {
                return false;
            }
            final String sharedPath = (String) splitParts.get(0);
            final String startSuffix = (String) splitParts.get(1);
            final String endSuffix = (String) splitParts.get(2);
            final SpanIndex.ElementNode startNode = loadItemRecord.findNode(sharedPath + startSuffix);
            final SpanIndex.ElementNode endNode = loadItemRecord.findNode(sharedPath + endSuffix);
            if (startNode == null) {
                return false;
            }
            if (endNode == null) {
                return false;
            }
            // Each offset is taken from its suffix with ':' as the separator, so a suffix like
            // "/4/2:10" should give "10". A missing or non-numeric offset ends in
            // NumberFormatException and false.
            final String startOffsetText = StringUtils.substringAfterLast(startSuffix, ":", "");
            final String endOffsetText = StringUtils.substringAfterLast(endSuffix, ":", "");
            final int startOffset;
            final int endOffset;
            try {
                startOffset = Integer.parseInt(startOffsetText);
                endOffset = Integer.parseInt(endOffsetText);
            }
            catch (NumberFormatException ex) {
                return false;
            }
            return SpanIndex.precedes(startNode, startOffset, endNode, endOffset);
        }

        /**
         * Loads the item named by fragmentId, finds the start and end elements by id and takes the
         * first text child of each; the anchor's offsets are then applied to those text nodes. Any
         * missing piece returns null.
         */
        private String buildSpanCfi(final FormatAnchor formatAnchor) {
            final SpanIndex loadItemRecord = loadItemRecord(formatAnchor.fragmentId);
            if (loadItemRecord == null) {
                return null;
            }
            final SpanIndex.ElementNode startElement = loadItemRecord.findNode(formatAnchor.start.elementId);
            final SpanIndex.ElementNode endElement = loadItemRecord.findNode(formatAnchor.end.elementId);
            if (startElement == null) {
                return null;
            }
            if (endElement == null) {
                return null;
            }
            final SpanIndex.ElementNode startText = startElement.findTextChild(0);
            final SpanIndex.ElementNode endText = endElement.findTextChild(0);
            if (startText == null) {
                return null;
            }
            if (endText == null) {
                return null;
            }
            return this.buildRangeCfi(formatAnchor.fragmentId, startText, formatAnchor.start.offset, endText, formatAnchor.end.offset);
        }

        /**
         * Unlike buildSpanCfi, the nodes come from walking fromPath and toPath through the
         * SpanIndex, and each path's index serves as the offset.
         */
        private String buildDomCfi(final DomPosition domPosition) {
            final SpanIndex loadItemRecord = loadItemRecord(domPosition.elementId);
            if (loadItemRecord == null) {
                return null;
            }
            final SpanIndex.ElementNode startNode = PageLinkUtils.navigate(loadItemRecord, domPosition.fromPath);
            final SpanIndex.ElementNode endNode = PageLinkUtils.navigate(loadItemRecord, domPosition.toPath);
            if (startNode == null) {
                return null;
            }
            if (endNode == null) {
                return null;
            }
            return this.buildRangeCfi(domPosition.elementId, startNode, domPosition.fromPath.index, endNode, domPosition.toPath.index);
        }

        /**
         * Wraps SpanIndex.rangeKey in an epubcfi string whose spine step is the item's nav
         * position from findSpineIndex. For example, position 3 with range key K gives
         * "epubcfi(/6/3!K)", and an item that is not in navLinks puts -1 in that step.
         */
        private String buildRangeCfi(final String itemId, final SpanIndex.ElementNode startNode, final int startOffset, final SpanIndex.ElementNode endNode, final int endOffset) {
            final String rangeKey = SpanIndex.rangeKey(startNode, startOffset, endNode, endOffset);
            if (rangeKey == null) {
                return null;
            }
            return "epubcfi(/6/" + findSpineIndex(itemId) + "!" + rangeKey + ")";
        }

        /**
         * Stops tracking the request first, so a later reset or notifyChanged no longer touches
         * it. A cancelled request returns without a callback because cancelAll already sent it
         * null.
         */
        private void deliverResults(final LoadRequest loadRequest, final String[] results) {
            ContentLoader.this.queue.removeRequest(loadRequest);
            if (loadRequest.isCancelled()) {
                return;
            }
            final PageInfo[] pageInfos = new PageInfo[results.length];
            // An item marked changed gives CANCELLED with no uri, whatever was resolved for it.
            // Otherwise a null result gives FAILED, and a uri gives CONVERTED or UNCONVERTED by
            // canConvert on the original parameter. These pairings pass the PageInfo constructor's
            // checks.
            for (int i = 0; i < results.length; ++i) {
                final String itemId = loadRequest.params[i].itemId;
                final boolean contains = loadRequest.changedIds.contains(itemId);
                String uri;
                if (contains) {
                    uri = null;
                } else {
                    uri = results[i];
                }
                if (uri == null) {
                    ConvertStatus convertStatus;
                    if (contains) {
                        convertStatus = ConvertStatus.CANCELLED;
                    }
                    else {
                        convertStatus = ConvertStatus.FAILED;
                    }
                    pageInfos[i] = new PageInfo(itemId, uri, convertStatus);
                }
                else {
                    pageInfos[i] = new PageInfo(itemId, uri, ContentLoader.canConvert(loadRequest.type, loadRequest.params[i].uri) ? ConvertStatus.CONVERTED : ConvertStatus.UNCONVERTED);
                }
            }
            loadRequest.callback.onResult(pageInfos);
        }

        LoaderThread(final BlockingQueue blockingQueue) {
            super(blockingQueue, 10);
        }

        /**
         * Static entry that lets holders of a LoaderThread reach the private deliverResults.
         */
        public static void deliver(final LoaderThread loaderThread, final LoadRequest loadRequest, final String[] array) {
            loaderThread.deliverResults(loadRequest, array);
        }
    }

    /**
     * Receives one PageInfo per parameter in caller order, or null when the request is cancelled
     * by reset or ended through finish().
     */
    interface LayoutResultCallback {
        void onResult(PageInfo[] results);
    }

    /**
     * itemId decides which slots notifyChanged affects; uri is the reference to resolve.
     */
    static class RequestParam {
        final String itemId;
        final String uri;

        RequestParam(final String itemId, final String uri) {
            this.itemId = itemId;
            this.uri = uri;
        }
    }

    static class PageInfo {
        final String itemId;
        final String uri;
        final ConvertStatus status;

        // Converted results need a uri; failed or cancelled ones must not carry one.
        private PageInfo(final String itemId, final String uri, final ConvertStatus status) {
            if (uri == null && status == ConvertStatus.CONVERTED) {
                throw new IllegalArgumentException();
            }
            if (uri == null && status == ConvertStatus.UNCONVERTED) {
                throw new IllegalArgumentException();
            }
            if (uri != null && status == ConvertStatus.FAILED) {
                throw new IllegalArgumentException();
            }
            if (uri != null && status == ConvertStatus.CANCELLED) {
                throw new IllegalArgumentException();
            }
            this.itemId = itemId;
            this.uri = uri;
            this.status = status;
        }
    }

    enum ConvertStatus {
        CONVERTED,
        UNCONVERTED,
        FAILED,
        CANCELLED;
    }

    enum RequestType {
        DOM_POSITION,
        SPAN_FORMAT;
    }

    /**
     * Carries one request() call from submission to delivery; changedIds collects the item ids
     * passed to notifyChanged while the request is tracked.
     */
    class LoadRequest extends AbstractRequest
    {
        final HashSet changedIds;
        final RequestType type;
        final RequestParam[] params;
        final LayoutResultCallback callback;
        final boolean checkSpine;

        LoadRequest(final RequestType type, final RequestParam[] params, final boolean checkSpine, final LayoutResultCallback callback) {
            this.changedIds = new HashSet();
            this.type = type;
            this.params = params;
            this.callback = callback;
            this.checkSpine = checkSpine;
        }

        /**
         * Static entry to the private finish().
         */
        public static void finishFrom(final LoadRequest loadRequest) {
            loadRequest.finish();
        }

        /**
         * Stops tracking the request and reports null to the callback instead of results.
         */
        private void finish() {
            ContentLoader.this.queue.removeRequest(this);
            this.callback.onResult(null);
        }

        void markChanged(final String itemId) {
            this.changedIds.add(itemId);
        }

        /**
         * Posts SingleArgRunnable to the main looper rather than handling the error on the calling
         * thread.
         */
        @Override
        public void onError(final Throwable t) {
            mainHandler.post(new SingleArgRunnable(this));
        }
    }

    // Work queue that also keeps the pending requests so they can be cancelled or flagged.
    private class TrackingQueue extends LinkedBlockingQueue {
        /**
         * Unlike the queue's own contents, this list keeps a request after the worker takes it,
         * until deliverResults, finish or cancelAll drops it. That is how cancellation and change
         * flags reach work already in progress.
         */
        private final ArrayList<LoadRequest> tracked = new ArrayList<>();

        /**
         * Routes any plain add through addRequest, so no request is queued without being tracked.
         */
        @Override
        public boolean add(Object o) {
            return addRequest((LoadRequest) o);
        }

        public boolean addRequest(final LoadRequest e) {
            // Tracked before it is enqueued, so the worker cannot take a request that cancelAll or
            // notifyChanged would miss.
            this.tracked.add(e);
            return super.add(e);
        }

        void cancelAll() {
            for (final LoadRequest loadRequest : this.tracked) {
                loadRequest.cancel();
                loadRequest.callback.onResult(null);
            }
            this.tracked.clear();
        }

        void removeRequest(final LoadRequest loadRequest) {
            this.tracked.remove(loadRequest);
        }

        void notifyChanged(final String itemId) {
            final Iterator iterator = this.tracked.iterator();
            while (iterator.hasNext()) {
                ((LoadRequest)iterator.next()).markChanged(itemId);
            }
        }
    }
}
