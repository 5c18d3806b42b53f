package com.talbeza.bookreader;

import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import java.util.List;
import epub.EpubPublication;
import epub.LazyHandleHolder;
import epub.NavLink;
import epub.PageDirection;
import epub.PublicationSource;
import epub.Rendition2;
import jp.welvimex.android.chogazo.core.q_2;
import jp.welvimex.android.mars.core.FileProvider;
import jp.welvimex.android.mars.core.H_2;
import jp.welvimex.android.mars.core.k_2;
import jp.welvimex.android.mars.core.s_2;
import jp.welvimex.android.mars.core.w_2;
import reader.ContentListener;
import reader.ItemLookupCallback;
import reader.ResultCallback;
import reader.ScrollDirection;
import reader.SpanRequest;

public class BookPageView extends FrameLayout {
    private MotionEvent lastMotionEvent;
    private ContentLoader contentLoader;
    private IdContentLoader contentLoader2;
    private PageSelectionHelper archiveLoader;
    private ContentListener contentListener;
    private s_2 marsView;
    private q_2 chogazoView;
    private MediaPlayerHelper mediaHelper;
    private PageNavigator pageNavigator;
    private final LoadingIndicator loadingIndicator = new LoadingIndicator();
    private final w_2 mediaPolicy = new w_2();
    private final PageStatusTracker pageStatusTracker = new PageStatusTracker(this);
    private boolean attached = false;
    private int highlightColor = Color.argb(128, 255, 153, 0);
    private AudioPauseType audioPauseType;
    /**
     * Chained assignment: both pause types start as PAUSE_ON_PAGE_CHANGE.
     */
    private AudioPauseType mediaPauseType = audioPauseType = AudioPauseType.PAUSE_ON_PAGE_CHANGE;
    private final RectF bounds = new RectF();
    private boolean externalFlag = false;
    private String extraText = null;
    private final ReaderSettings settings;

    public static enum AudioPauseType {
        PAUSE_ON_PAGE_CHANGE,
        PAUSE_ON_FILE_CHANGE;
    }

    // Looks up content items by their "id" attribute.
    static class IdContentLoader {
        private final ContentLoader loader;

        IdContentLoader(FileProvider provider, NavLink[] items, ClientConfig config) {
            loader = new ContentLoader(provider, items, config);
        }

        public static void acceptFirst(ResultCallback callback, ContentLoader.Result[] results) {
            deliverFirst(callback, results);
        }

        private static void deliverFirst(ResultCallback callback, ContentLoader.Result[] results) {
            String value;
            if (results != null) {
                // When results is non-null it must hold at least one entry. A null array delivers
                // null to the callback.
                value = results[0].value;
            } else {
                value = null;
            }
            callback.accept(value);
        }

        void buildIndex() {
            loader.createIndex("id");
        }

        void release() {
            loader.release();
        }

        void findById(ContentLoader.RequestType type, String id, ResultCallback callback) {
            ContentLoader.Criterion[] criteria = {new ContentLoader.Criterion("id", id)};
            loader.query(type, criteria, false, new FirstResultCallback(callback));
        }
    }

    private void lookupItem(ContentLoader.RequestType type, Uri uri, ResultCallback callback) {
        IdContentLoader loader = contentLoader2;
        if (loader != null) {
            loader.findById(type, uri.toString(), new ItemLookupCallback(this, callback));
            return;
        }
        // With no id loader, the callback still gets an answer, Boolean.FALSE, instead of being
        // left pending.
        deliverResult(callback, Boolean.FALSE);
    }

    // Pushes the reader settings into the mars view's content style.
    private void applyContentStyle() {
        s_2 marsView = this.marsView;
        if (marsView == null) {
            return;
        }
        s_2.i_2 contentViewStyle = marsView.getContentViewStyle();
        v5.a_2 defaultColor = v5.a_2.c;

        v5.a_2 textStyleColor;
        // A color of 0 (transparent black) counts as unset and falls back to the default, so
        // transparent black can never be chosen. The same rule applies to the link and background
        // colors.
        if (settings.getTextColor() == 0) {
            textStyleColor = defaultColor;
        } else {
            int color = settings.getTextColor();
            textStyleColor = v5.a_2.c(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
        }
        contentViewStyle.a0(textStyleColor);

        v5.a_2 linkStyleColor;
        if (settings.getLinkColor() == 0) {
            linkStyleColor = defaultColor;
        } else {
            int color = settings.getLinkColor();
            linkStyleColor = v5.a_2.c(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
        }
        contentViewStyle.Q(linkStyleColor);

        v5.a_2 backgroundStyleColor = defaultColor;
        if (settings.getBackgroundColor() != 0) {
            int color = settings.getBackgroundColor();
            backgroundStyleColor = v5.a_2.c(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
        }
        contentViewStyle.G(backgroundStyleColor);
        contentViewStyle.V(backgroundStyleColor);
        contentViewStyle.W(settings.getLetterSpacing());
        contentViewStyle.X(settings.getWordSpacing());

        // A negative scale means the font size percentage is used instead.
        int fontSize;
        float fontScale;
        if (settings.getFontScalePercent() < 0.0F) {
            // A negative scale percent means "use the size percent": the size is scaled from a
            // 16px base and the scale stays 1. For example, 150% gives round(24.0) = 24, and 2%
            // gives round(0.32) = 0, which is clamped to 1.
            fontSize = Math.max(Math.round(settings.getFontSizePercent() / 100.0F * 16.0F), 1);
            fontScale = 1.0F;
        } else {
            fontScale = settings.getFontScalePercent() / 100.0F;
            // Otherwise the size stays at the 16px base and the percent becomes a multiplier: 125
            // gives 1.25.
            fontSize = 16;
        }
        contentViewStyle.H(fontSize);
        contentViewStyle.b0(fontScale);
        contentViewStyle.P(settings.getTextAlign());
        contentViewStyle.U(settings.getMargins().left);
        contentViewStyle.R(settings.getMargins().top);
        contentViewStyle.S(settings.getMargins().right);
        contentViewStyle.T(settings.getMargins().bottom);

        // This switch relies on the fit mode enum's declaration order, so reordering its constants
        // changes the behavior. Ordinals 0 and 1 differ only in side-edge fitting; any other value
        // follows the current orientation.
        switch (settings.getFitMode().ordinal()) {
            case 0:
                contentViewStyle.c0(false);
                this.marsView.setFitPrepaginatedToSideEdge(false);
                break;
            case 1:
                contentViewStyle.c0(false);
                this.marsView.setFitPrepaginatedToSideEdge(true);
                break;
            default:
                contentViewStyle.c0(isLandscape());
                this.marsView.setFitPrepaginatedToSideEdge(false);
                break;
        }

        contentViewStyle.J(settings.getParagraphIndent());
        contentViewStyle.D(settings.getHorizontalPadding());
        contentViewStyle.C(settings.getVerticalPadding());
        contentViewStyle.O(settings.getColumnCount());
        contentViewStyle.N(settings.getColumnGap());
        contentViewStyle.I(settings.getFontWeight());
        // The extra CSS is appended after the base rules in both style sheets, so on equal
        // specificity its rules win.
        contentViewStyle.F("div, p, span, img, svg { max-width: 100%; max-height: 100%; }img, svg { max-height: 95% !important; }body { margin: 0; width: auto !important; height: auto !important; }html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }pre { white-space: pre-wrap; word-break: break-all; }rt { user-select:none; }* { border-width: initial; outline-width: initial; }fieldset, input, iframe { border-width: 2px; }textarea, input[type=\"color\" i], select, hr { border-width: 1px; }input[type=\"range\" i] { border-width: initial; }"
                + settings.getExtraCss());
        contentViewStyle.E("body { margin: 0; }html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }* { border-width: initial; outline-width: initial; }"
                + settings.getExtraCss());

        // This depends on declaration order: ordinal 2 maps to sans-serif, 1 to serif, and
        // anything else to the default family.
        switch (settings.getFontFamily().ordinal()) {
            case 2:
                contentViewStyle.K(v5.b_2.SANS_SERIF);
                break;
            case 1:
                contentViewStyle.K(v5.b_2.SERIF);
                break;
            default:
                contentViewStyle.K(v5.b_2.DEFAULT);
                break;
        }

        contentViewStyle.Y(settings.isJustifyEnabled());
        // Hyphenation is honored only while justification is on; otherwise it is forced off.
        if (settings.isJustifyEnabled()) {
            contentViewStyle.Z(settings.isHyphenateEnabled());
        } else {
            contentViewStyle.Z(false);
        }

        String fontName = settings.getCustomFontName();
        // An empty custom name selects the default font. The name must not be null, because
        // isEmpty() would throw.
        if (fontName.isEmpty()) {
            contentViewStyle.L(settings.getDefaultFontName());
        } else {
            contentViewStyle.L(fontName);
        }
        contentViewStyle.M(getContentScale());

        this.marsView.setVerticalScroll(settings.getScrollDirection() == ScrollDirection.VERTICAL);
        this.marsView.setScreenOrientation(isLandscape() ? H_2.LANDSCAPE : H_2.PORTRAIT);

        // This also depends on declaration order: 0 maps to SHOW, 2 to NONE, and 1 or any other
        // value to SHOW_IF_BOTH_REFLOWABLE.
        switch (settings.getGutterMode().ordinal()) {
            case 0:
                this.marsView.setGutterMode(k_2.SHOW);
                break;
            case 2:
                this.marsView.setGutterMode(k_2.NONE);
                break;
            default:
                this.marsView.setGutterMode(k_2.SHOW_IF_BOTH_REFLOWABLE);
                break;
        }
        this.marsView.h0();
    }

    private void applyMediaPlaybackPolicy() {
        s_2 marsView = this.marsView;
        if (marsView == null) {
            return;
        }
        w_2 policy = mediaPolicy;
        // Flag d follows audioPauseType and flag a follows mediaPauseType. Each is false only for
        // PAUSE_ON_FILE_CHANGE.
        policy.d = audioPauseType != AudioPauseType.PAUSE_ON_FILE_CHANGE;
        policy.e = true;
        policy.f = true;
        policy.a = mediaPauseType != AudioPauseType.PAUSE_ON_FILE_CHANGE;
        policy.b = true;
        policy.c = true;
        marsView.setMediaPlaybackPolicy(policy);
    }

    public boolean isLoading() {
        return loadingIndicator.isLoading();
    }

    /**
     * The mars view takes precedence; the chogazo view is consulted only when there is no mars
     * view.
     */
    public boolean isContentReady() {
        s_2 marsView = this.marsView;
        if (marsView == null) {
            q_2 chogazoView = this.chogazoView;
            if (chogazoView == null) {
                return false;
            }
            return chogazoView.N0();
        }
        return marsView.C0();
    }

    public boolean isMarsContentReady() {
        s_2 marsView = this.marsView;
        if (marsView != null) {
            return marsView.E0();
        }
        return false;
    }

    public void setExtraText(String text) {
        extraText = text;
    }

    public void highlightText(String text) {
        q_2 chogazoView = this.chogazoView;
        if (chogazoView == null) {
            return;
        }
        // When C0() is true, the highlight is cleared and the given text is ignored.
        if (chogazoView.C0()) {
            this.chogazoView.k1(null);
            return;
        }
        String highlight = findHighlightText(text);
        // A null result leaves the current highlight untouched.
        if (highlight != null) {
            this.chogazoView.k1(highlight);
        }
    }

    public void resume() {
        y5.i_2 view = this.chogazoView;
        if (view == null) {
            return;
        }
        view.g();
        List<q_2.t_2> currentPageStatuses = this.chogazoView.getCurrentPageStatuses();
        // A null status list leaves the tracker as it was. Otherwise it is cleared first, so it
        // holds only the current statuses.
        if (currentPageStatuses == null) {
            return;
        }
        pageStatusTracker.clear();
        pageStatusTracker.update(currentPageStatuses, this.chogazoView.D0());
    }

    public void pause() {
        y5.i_2 view = this.chogazoView;
        if (view != null) {
            view.f();
        }
        // Listeners are notified even when there is no chogazo view.
        notifyStateChanged();
    }

    public void openBook(PublicationSource source, Uri uri) {
        // Pending tasks are cancelled and the current book is closed first, so a null source
        // leaves the view empty.
        cancelPendingTasks();
        close();
        if (source == null) {
            return;
        }
        loadingIndicator.reset();
        // Reset here so a previous book's media player setting does not carry over.
        externalFlag = false;
        if (!(source instanceof EpubPublication)) {
            if (source instanceof LazyHandleHolder) {
                showPage((LazyHandleHolder) source, UriUtils.normalize(uri));
                return;
            }
            // Any source other than EpubPublication or LazyHandleHolder is rejected.
            throw new ClassCastException();
        }

        // The success path returns with this update still open. Only the broken-container branch
        // ends it here.
        loadingIndicator.beginUpdate(true);
        EpubPublication publication = (EpubPublication) source;
        int index = publication.getCurrentIndex();
        Rendition2 rendition = publication.getRendition();
        // A negative index or a missing rendition is reported as a broken container.
        if (index >= 0 && rendition != null) {
            if (publication.getRendition() != null) {
                List links = publication.getRendition().findLinks("mediaplayer");
                if (links != null && !links.isEmpty()) {
                    // Only the first "mediaplayer" link is checked, case-insensitively.
                    externalFlag = "external".equalsIgnoreCase((String) links.get(0));
                }
            }
            (mediaHelper = new MediaPlayerHelper(getContext(), publication)).setContentListener(contentListener);
            mediaHelper.setCallback(new MediaPlayerCallback(this));

            t5.a_2 direction = t5.a_2.LEFT_TO_RIGHT;
            if (publication.getPageDirection() == PageDirection.RIGHT_TO_LEFT) {
                direction = t5.a_2.RIGHT_TO_LEFT;
            }

            s_2.l_2 startPosition;
            if (uri == null) {
                startPosition = s_2.l_2.a();
            } else {
                // A URI that cannot be parsed still opens the book at the default start position,
                // and the error is reported.
                try {
                    startPosition = BookLocation.fromUri(uri).toStartPosition();
                } catch (BookReaderException e) {
                    startPosition = s_2.l_2.a();
                    reportError(e);
                }
            }

            // One file provider and one config are shared by all three loaders.
            FileProvider provider = publication.createFileProvider(getFileScrambleListener());
            NavLink[] items = rendition.getSpineItems();
            ClientConfig config = new ClientConfig(1048576);
            contentLoader = new ContentLoader(provider, items, config);
            contentLoader2 = new IdContentLoader(provider, items, config);
            archiveLoader = new PageSelectionHelper(provider, items, config);
            createMarsView().V0(provider, getFileScrambleKey(), index, startPosition, direction, publication.getRenditionLayout().ordinal());
            return;
        }

        reportError(new BookReaderException(BookReaderException.ErrorType.EPUB_BROKEN_CONTAINER));
        loadingIndicator.endUpdate(false);
    }

    public void requestSpanFormat(SpanRequest[] requests, ResultCallback callback) {
        loadSpans(ContentLoader.RequestType.SPAN_FORMAT, requests, callback, false, false);
    }

    public void playMedia(Uri uri) {
        MediaPlayerHelper mediaHelper = this.mediaHelper;
        if (mediaHelper != null) {
            // The uri must be non-null. Listeners are notified even without a media helper.
            mediaHelper.play(uri.toString());
        }
        notifyStateChanged();
    }
}
