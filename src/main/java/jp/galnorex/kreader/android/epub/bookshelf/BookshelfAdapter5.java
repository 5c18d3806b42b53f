/*
 * Binds a tree of ShelfNode objects to the rows of a list. A node holds a single SkinDetail, an
 * array of SkinDetail shown as a horizontally scrolling strip, or any other object, which is shown
 * as a folder header. getCount and getNodeAt walk only the branches of expanded nodes. The root is
 * tree position 0 and is never shown, so list position p is tree position p+1. getView picks a
 * binder by the node's item type. A strip reuses a small pool of item views as it scrolls and
 * keeps its scroll offset and visible window on its node. Check-box changes reach the host
 * activity when it is a BookshelfDesignListActivity, and each change calls notifyDataSetChanged so
 * every row is bound again.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.db.SkinDao2.SkinDetail;
import jp.galnorex.kreader.android.epub.books.BookListActivity;
import jp.galnorex.kreader.android.epub.books.BookListAdapter;
import jp.galnorex.kreader.android.epub.books.ObservableHorizontalScrollView;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.ImageLoader;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.support.ScreenUtils;

import util001.framework.init.AppStrings;

public class BookshelfAdapter5 extends BaseAdapter {

    /**
     * The same activity as settings; the constructor stores it in both fields.
     */
    private Context context;
    /**
     * Supplies the view mode, edit state and sort state that every binder reads on each bind.
     */
    private BookListAdapter.ListHost settings;
    /**
     * Root of the shelf tree. Its item is null and its depth is 0; reset replaces it.
     */
    private ShelfNode rootNode;

    /**
     * The argument must be both a Context and a BookListAdapter.ListHost, because it is stored as
     * each.
     */
    public BookshelfAdapter5(BookshelfBaseActivity context) {
        this.context = context;
        this.settings = context;
        this.rootNode = new ShelfNode(null);
    }

    private int getNormalTextColor() {
        Resources res = context.getResources();
        return res.getColor(2131099992);
    }

    private int getHighlightTextColor() {
        Resources res = context.getResources();
        return res.getColor(2131099701);
    }

    /**
     * Returns an open asset stream under the skins folder, named by
     * BookshelfSkin.getThumbnailFileName; the caller closes it.
     */
    private InputStream openSkinStream(boolean canLarge, String fileName)
            throws IOException {

        AssetManager assets = context.getAssets();

        String assetName = "skins/"
                + BookshelfSkin.getThumbnailFileName(fileName);

        return assets.open(assetName);
    }

    private void loadSkinImage(View row, int viewId, String skinName,
            String skinId) {

        loadSkinImageWithCallback(row, viewId, skinName, skinId, null);
    }

    /**
     * Starts an image load through BookImageCache into the view with the given id. The bounding
     * rectangle passed along depends on whether ScreenUtils reports a tablet.
     */
    private void loadSkinImageWithCallback(View row, int viewId,
            String skinName, String skinId, ImageLoader.ImageCallback callback) {

        ImageView imageView = (ImageView) row.findViewById(viewId);

        // Clears the view first, so a recycled row does not show the previous skin's bitmap while
        // the new image loads.
        imageView.setImageBitmap(null);
        Rect rect;
        if (!ScreenUtils.isTablet(context)) {
            rect = new Rect(0, 0, 326, 414);
        } else {
            rect = new Rect(0, 0, 150, 214);
        }

        BookImageCache
                .loadPermanentWithRect(skinId, skinName, imageView, context,
                        callback, rect, false);
    }

    /**
     * Fills the cover view by one of two paths. Skins whose internal flag equals AppStrings.SB are
     * decoded here from a bundled asset. Any other skin is loaded from its thumbnail URL, or gets
     * a fixed drawable when that URL is null or empty.
     */
    private void loadCoverImage(View row, ImageView iv,
            SkinDetail skinInfo) {

        if (AppStrings.SB.equals(skinInfo.getInternalFlag())) {

            int viewWidth = iv.getLayoutParams().width;
            int viewHeight = iv.getLayoutParams().height;

            BitmapFactory.Options ops = new BitmapFactory.Options();

            Bitmap bitmap;
            InputStream stream = null;

            // Two decode passes are made. The first reads only the bounds. The stream is then
            // closed and reopened, because the first decode has already consumed it.
            try {
                stream = openSkinStream(true, skinInfo.skinId);
                ops.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(stream, null, ops);
                stream.close();
                stream = openSkinStream(true, skinInfo.skinId);

                // Samples down only when the image is larger than the view in either dimension.
                // The factor is the larger of the two whole ratios. For example, an 800x1000 image
                // in a 200x300 view gives floor(1000/300)=3 and floor(800/200)=4, so inSampleSize
                // is 4.
                if (ops.outHeight > viewHeight || ops.outWidth > viewWidth) {
                    double scale = Math.floor(ops.outHeight / viewHeight);
                    double scaleW = Math.floor(ops.outWidth / viewWidth);
                    if (scale < scaleW) {
                        scale = scaleW;
                    }

                    // A new Options object is used for the real decode, so the bounds-only flag
                    // and the sizes from the first pass do not carry over.
                    ops = new BitmapFactory.Options();
                    ops.inPurgeable = true;
                    ops.inSampleSize = (int) scale;
                    ops.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeStream(stream, null, ops);
                } else {
                    bitmap = BitmapFactory.decodeStream(stream);
                }

                BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();

                iv.setImageBitmap(null);

                iv.setImageBitmap(bitmap);

            } catch (IOException e) {
                if (KReaderLog.enabled) {
                    KReaderLog.error("failed to open skin image", e);
                }
            } finally {
                // Closes the reopened stream. If the first open threw, stream is still null and
                // nothing is closed.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        if (KReaderLog.enabled) {
                            KReaderLog.info("failed to close sream", e);
                        }
                    }
                }
            }
        } else {
            BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
            iv.setImageBitmap(null);

            // Loads into the view found by id on the row. The only caller passes that same view as
            // iv.
            if (!EpubTextUtils.isNullOrEmpty(skinInfo.thumbnailImageUrl)) {
                loadSkinImage(row, 2131296344, skinInfo.thumbnailImageUrl, null);
            } else {
                iv.setImageResource(2131231164);
            }
        }
    }

    private void setTextNormal(View root, int id, String text) {
        setTextWithColor(root, id, text, getNormalTextColor());
    }

    private void setTextWithColor(View root, int id, String text, int color) {
        TextView v = (TextView) root.findViewById(id);
        v.setTextColor(color);
        v.setText(text);
    }

    /**
     * Hides one view, then hides and clears a thumbnail view. Which thumbnail view is hidden
     * depends on whether the view mode is THUMBNAIL_OFF.
     */
    private void hideThumbnails(View row, SkinDetail skinInfo) {
        ((ImageView) row.findViewById(2131296521))
                .setVisibility(View.INVISIBLE);

        ImageView thumbnail = (ImageView) row
                .findViewById(2131296465);
        if (BookListActivity.ThumbnailMode.THUMBNAIL_OFF == settings.getViewMode()) {
            thumbnail = (ImageView) row
                    .findViewById(2131296463);
        }
        thumbnail.setVisibility(View.GONE);
        thumbnail.setImageBitmap(null);
    }

    /**
     * Places the badge view over the corner of the scaled cover image within the row. The cover
     * view must already hold a drawable, because its intrinsic size is read.
     */
    private void bindItemCover(View row, SkinDetail skinInfo) {
        setTextNormal(row, 2131296287, skinInfo.getSkinId());

        ImageView cover = (ImageView) row.findViewById(2131296344);
        int w = cover.getDrawable().getIntrinsicWidth();
        int h = cover.getDrawable().getIntrinsicHeight();
        float scale = 0;
        // Uses fit-inside scaling, the smaller of the two ratios. If the drawable reports a zero
        // width or height, scale stays 0, both offsets become 0, and the badge centres on the row
        // centre.
        if (w != 0 && h != 0) {
            scale = Math.min(
                    ((float) cover.getLayoutParams().width) / (float) w,
                    ((float) cover.getLayoutParams().height) / (float) h);
        }

        // Half the displayed image size. For example, a 100x150 drawable in an 80x120 cover scales
        // by 0.8, which gives offsets of 40 and 60.
        int offsetX = (int) (w * scale / 2);
        int offsetY = (int) (h * scale / 2);

        int centerX = row.getLayoutParams().width / 2;
        int centerY = row.getLayoutParams().height / 2;

        ImageView thumbnail = (ImageView) row
                .findViewById(2131296465);
        thumbnail.setVisibility(View.GONE);
        thumbnail.setImageDrawable(null);

        ImageView newBookMark = (ImageView) row.findViewById(2131296417);

        // When the skin is not cached for its file version and has a license URL, the badge is
        // hidden and its margins are left as they were.
        if (!BookshelfSkin.isSkinCached(context, skinInfo.skinId, skinInfo.fileVersion)
                && skinInfo.licenseUnitUrl != null) {
            newBookMark.setVisibility(View.GONE);
            return;
        }

        // position updating
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) newBookMark
                .getLayoutParams();
        // Centres the badge on the top-right corner of the image. For example, with a 100x130 row,
        // offsets of 40 and 60, and a 20x20 badge, the margins are left 50+40-10=80 and top
        // 65-60-10=-5.
        params.setMargins(centerX + offsetX - newBookMark.getDrawable().getIntrinsicWidth()
                / 2, centerY - offsetY
                - newBookMark.getDrawable().getIntrinsicHeight() / 2, 0, 0);

        newBookMark.setVisibility(View.VISIBLE);
    }

    /**
     * Binds a node that holds one SkinDetail. It shows the item section and hides the folder bar.
     * It empties the strip holder, because a recycled row may last have shown a scrolling strip.
     */
    private void bindBookItem(View row, ShelfNode node) {
        row.findViewById(2131296803).setVisibility(View.GONE);
        row.findViewById(2131296805).setVisibility(View.VISIBLE);
        row.findViewById(2131296770).setVisibility(View.VISIBLE);

        LinearLayout rowHolder = (LinearLayout) row
                .findViewById(2131296464);
        rowHolder.setVisibility(View.GONE);
        rowHolder.removeAllViews();

        SkinDetail skinInfo = (SkinDetail) node.getItem2();

        setTextNormal(row, 2131296569, skinInfo.getSkinId());

        // Any other view mode leaves the cover and list sections as the recycled row had them.
        if (BookListActivity.ThumbnailMode.THUMBNAIL_ON == settings.getViewMode()) {

            row.findViewById(2131296345).setVisibility(
                    View.VISIBLE);
            // image
            loadCoverImage(row, (ImageView) row.findViewById(2131296344),
                    skinInfo);

            row.findViewById(2131296462).setVisibility(
                    View.GONE);
            hideThumbnails(row, skinInfo);
        } else if (BookListActivity.ThumbnailMode.THUMBNAIL_OFF == settings.getViewMode()) {
            row.findViewById(2131296345).setVisibility(
                    View.GONE);
            row.findViewById(2131296462).setVisibility(
                    View.VISIBLE);
            hideThumbnails(row, skinInfo);
        }

        // Edit mode shows the selection controls. Outside edit mode, a download badge is shown
        // instead.
        if (settings.isEditing()) {
            row.findViewById(2131296388).setVisibility(View.VISIBLE);

            CheckBox check = (CheckBox) row.findViewById(2131296960);

            // layout type 1 has no check box
            if (skinInfo.internal == 1) {
                check.setVisibility(View.GONE);
            } else {
                check.setVisibility(View.VISIBLE);
            }

            // The old listener is removed before setChecked. Otherwise, restoring the state on a
            // recycled row would fire the listener of the node this row showed before, and change
            // that node's selection.
            check.setOnCheckedChangeListener(null);
            // The checked state comes from the activity's cached items, keyed by skin id.
            if (context instanceof BookshelfDesignListActivity) {
                check.setChecked(((BookshelfDesignListActivity) context)
                        .getCachedItems().containsKey(skinInfo.getSkinId()));
            }

            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {

                    // setSelected forwards the skin to the activity's add or remove call. The
                    // notifyDataSetChanged that follows rebinds every row.
                    node.setSelected(isChecked);

                    notifyDataSetChanged();
                }
            });

            row.findViewById(2131296332).setVisibility(View.VISIBLE);

            if (settings.isSortMode()) {
                row.findViewById(2131297555).setVisibility(View.VISIBLE);
            } else {
                row.findViewById(2131297555).setVisibility(View.GONE);
            }

            row.findViewById(2131297184).setVisibility(View.GONE);
            row.findViewById(2131297870).setVisibility(View.GONE);

            // Shows one of two status views, depending on whether the skin still needs
            // downloading: not cached for its file version and with a license URL.
            if (!BookshelfSkin.isSkinCached(context, skinInfo.skinId, skinInfo.fileVersion)
                    && skinInfo.licenseUnitUrl != null) {
                row.findViewById(2131296601).setVisibility(View.VISIBLE);
                row.findViewById(2131296423).setVisibility(View.GONE);
            } else {
                row.findViewById(2131296423).setVisibility(View.VISIBLE);
                row.findViewById(2131296601).setVisibility(View.GONE);
            }
            // Runs after the status choice so that, for internal skins, both status views end up
            // INVISIBLE. They still keep their space.
            if (skinInfo.internal == 1) {
                row.findViewById(2131296423).setVisibility(View.INVISIBLE);
                row.findViewById(2131296601).setVisibility(View.INVISIBLE);
            }
        } else {
            row.findViewById(2131296388).setVisibility(View.GONE);
            row.findViewById(2131296332).setVisibility(View.GONE);
            row.findViewById(2131296423).setVisibility(View.GONE);
            row.findViewById(2131296601).setVisibility(View.GONE);

            if (!BookshelfSkin.isSkinCached(context, skinInfo.skinId, skinInfo.fileVersion)
                    && skinInfo.licenseUnitUrl != null) {
                // The badge gets a new LinearLayout.LayoutParams each time, with a weight of 17
                // and a height of 30dp, so its parent is expected to be a LinearLayout.
                View justDownloadView = row.findViewById(2131297184);
                justDownloadView.setVisibility(View.VISIBLE);

                // the badge is wider when thumbnails are shown
                if (BookListActivity.ThumbnailMode.THUMBNAIL_ON != settings.getViewMode()) {
                    justDownloadView.setBackgroundDrawable(context.getResources()
                            .getDrawable(2131230848));
                    int width = LayoutUtils.dpToPx(context, 88.0F);
                    int height = LayoutUtils.dpToPx(context, 30.0F);
                    justDownloadView.setLayoutParams(new LinearLayout.LayoutParams(width, height, 17.0F));
                } else {
                    justDownloadView.setBackgroundDrawable(context.getResources()
                            .getDrawable(2131230845));
                    int width = LayoutUtils.dpToPx(context, 200.0F);
                    int height = LayoutUtils.dpToPx(context, 30.0F);
                    justDownloadView.setLayoutParams(new LinearLayout.LayoutParams(width, height, 17.0F));
                }
                row.findViewById(2131297870).setVisibility(View.GONE);
            } else {
                row.findViewById(2131297870).setVisibility(View.GONE);
                row.findViewById(2131297184).setVisibility(View.GONE);
            }

            // Internal skins hide both status views outside edit mode as well. The sort view is
            // always hidden here.
            if (skinInfo.internal == 1) {
                row.findViewById(2131296423).setVisibility(View.GONE);
                row.findViewById(2131296601).setVisibility(View.GONE);
            }
            row.findViewById(2131297555).setVisibility(View.GONE);
        }

        // The title uses the highlight colour only when the skin still needs downloading.
        if (!BookshelfSkin.isSkinCached(context, skinInfo.skinId, skinInfo.fileVersion)
                && skinInfo.licenseUnitUrl != null) {
            setTextWithColor(row, 2131296346, skinInfo.name,
                    getHighlightTextColor());
        } else {
            setTextNormal(row, 2131296346, skinInfo.name);
        }
    }

    /**
     * Binds a folder node: its header bar, its depth-based indentation, its title, its book count,
     * the expand marker and the recursive selection check box.
     */
    private void bindFolderItem(View root, final ShelfNode node) {
        root.findViewById(2131296803).setVisibility(View.VISIBLE);
        root.findViewById(2131296805).setVisibility(View.GONE);
        root.findViewById(2131296770).setVisibility(View.GONE);

        LinearLayout rowHolder = (LinearLayout) root
                .findViewById(2131296464);
        rowHolder.setVisibility(View.GONE);
        rowHolder.removeAllViews();

        View navBar = root.findViewById(2131296803);
        // Depth-1 folders, the direct children of the root, use one background. Deeper folders use
        // another.
        int folderBg = node.getDepth() == 1 ? 2131230913
                : 2131230921;
        navBar.setBackgroundResource(folderBg);

        // indentation
        float scale = context.getResources().getDisplayMetrics().density;
        // Indents by 20dp for each level below the first. For example, depth 3 on a density-2.0
        // screen gives 20*2*2=80px of left padding.
        int indentation = (int) (20 * scale * (node.getDepth() - 1));
        root.findViewById(2131296803).setPadding(indentation, 0, 0, 0);

        // title
        TextView title = (TextView) root.findViewById(2131296307);
        title.setText(node.getItem2().toString());

        // books
        int books = node.countBooks();
        TextView books2 = (TextView) root.findViewById(2131296306);

        // Uses the one-argument string when the node's count is null. Otherwise it uses the
        // two-argument string, with the count from countBooks and the node's own count.
        String booksStr = node.getCount2() == null ? context.getString(
                2131755166, String.valueOf(books))
                : context.getString(2131755165,
                        String.valueOf(books), node.getCount2());

        books2.setText(booksStr);
        books2.setVisibility(View.VISIBLE);

        ImageView marker = (ImageView) root
                .findViewById(2131296430);
        // The expand marker is shown only when some descendant holds a book, and its icon follows
        // the expanded flag.
        marker.setVisibility(books > 0 ? View.VISIBLE : View.INVISIBLE);
        marker.setImageResource(node.isExpanded() ? 2131231307
                : 2131231306);

        final CheckBox checkBox = (CheckBox) root
                .findViewById(2131296961);

        if (settings.isEditing()) {
            root.findViewById(2131296387).setVisibility(View.VISIBLE);

            checkBox.setVisibility(View.VISIBLE);

            // The check box is hidden when no skin anywhere under the folder, or in the folder's
            // own item, has internal equal to 0.
            if (node.isAllChecked()) {
                KReaderLog.debug("not show item num:" + books);

                checkBox.setVisibility(View.GONE);
            }

            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(node.isSelected());

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    // Applies the selection to the folder and to every descendant, whether or not
                    // they are expanded. Each skin is forwarded to the activity.
                    node.setSelectedRecursive(isChecked);
                    notifyDataSetChanged();
                }

            });

            ((RelativeLayout.LayoutParams) books2.getLayoutParams()).addRule(
                    RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        } else {
            checkBox.setVisibility(View.GONE);

            ((RelativeLayout.LayoutParams) books2.getLayoutParams()).addRule(
                    RelativeLayout.ALIGN_PARENT_RIGHT);
        }
    }

    /**
     * Builds a horizontally scrolling strip for a node holding an array of SkinDetail. Each bind
     * builds a new scroll view and a new pool of item views.
     */
    private void bindBookRow(View root, final ShelfNode node) {
        root.findViewById(2131296803).setVisibility(View.GONE);
        root.findViewById(2131296805).setVisibility(View.GONE);
        root.findViewById(2131296770).setVisibility(View.VISIBLE);

        final LinearLayout rowHolder = (LinearLayout) root
                .findViewById(2131296464);
        rowHolder.removeAllViews();
        rowHolder.setVisibility(View.VISIBLE);

        final ObservableHorizontalScrollView scrollView = new ObservableHorizontalScrollView(
                context);

        final SkinDetail[] skins = (SkinDetail[]) node.getItem2();

        float scale = context.getResources().getDisplayMetrics().density;
        final int itemWidth = (int) (100 * scale);
        final RelativeLayout layout = new RelativeLayout(context);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The content layout is as wide as every item together, so the scroll range matches the
        // full array even though only the pool is inflated.
        layoutParams.width = skins.length * itemWidth;
        layout.setLayoutParams(layoutParams);

        final LinkedList<ViewGroup> rowGroups = new LinkedList<ViewGroup>();

        // The pool covers the screen width plus two items, and is never larger than the array. For
        // example, at density 2 the item width is 200px; on a 1080px screen that gives
        // 1080/200+2=7 views for a 30-item array.
        int maxRows = Math
                .min(context.getResources().getDisplayMetrics().widthPixels
                        / itemWidth + 2, skins.length);

        // add views
        for (int i = 0; i < maxRows; ++i) {
            // Views are inflated only when the host is a BookshelfDesignListActivity. Otherwise
            // the pool stays empty and recycleRows binds nothing.
            if (context instanceof BookshelfDesignListActivity) {
                ViewGroup rowGroup = (ViewGroup) ((BookshelfDesignListActivity) context)
                        .getLayoutInflater().inflate(2131492924,
                                null);
                layout.addView(rowGroup);
                rowGroups.add(rowGroup);
            }
        }

        // Stops the layout from splitting touches, so a second finger is not sent to another item
        // view at the same time.
        layout.setMotionEventSplittingEnabled(false);
        scrollView.addView(layout);
        rowHolder.addView(scrollView);

        // compute maximum scroll X
        int maxScrollX = skins.length * itemWidth
                - context.getResources().getDisplayMetrics().widthPixels;
        if (maxScrollX < 0) {
            maxScrollX = 0;
        }

        // scroll position
        if (node.getScrollX() > maxScrollX) {
            node.setScrollX(maxScrollX);
        } else if (node.getScrollX() < 0) {
            node.setScrollX(0);
        }

        // bind items
        this.recycleRows(node, itemWidth, rowGroups, scrollView, true);

        // scroll listener
        scrollView
                .setOnScrollChangedListener(new ObservableHorizontalScrollView.OnScrollChangedListener() {

                    @Override
                    public void onScrolled(
                            ObservableHorizontalScrollView view, int x,
                            int y, int oldx, int oldy) {
                        // Only horizontal changes count. The offset is saved on the node, so a
                        // later rebind of this row restores it before the pool is recycled.
                        if (x != oldx) {
                            node.setScrollX(x);
                            recycleRows(node, itemWidth, rowGroups,
                                    scrollView, false);
                        }

                    }
                });

    }

    /**
     * Positions one pooled view by an absolute left margin inside the strip, then binds its image,
     * its click handling and its check box. The layout params are the RelativeLayout ones that the
     * view received when it was added to the strip layout.
     */
    private void bindRowItem(ViewGroup rowItemRoot, int itemWidth, int index,
            SkinDetail skin) {
        // For example, index 3 with an item width of 200px is placed at left 600.
        int left = index * itemWidth;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rowItemRoot
                .getLayoutParams();
        params.setMargins(left, 0, 0, 0);
        params.width = itemWidth;

        float scale = context.getResources().getDisplayMetrics().density;
        params.height = (int) (130 * scale);

        rowItemRoot.setLayoutParams(params);

        BookImageCache.loadFromFileCache(skin.getSkinId(), skin.thumbnailImageUrl,
                (ImageView) rowItemRoot.findViewById(2131296344), context);

        final CheckBox checkBox = (CheckBox) rowItemRoot
                .findViewById(2131296960);

        View.OnClickListener itemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicking in edit mode toggles the check box, and that fires its change listener
                // below.
                if (settings.isEditing()) {
                    checkBox.setChecked(!checkBox.isChecked());
                    notifyDataSetChanged();
                }
            }
        };
        rowItemRoot.setOnClickListener(itemClickListener);

        View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A long click is reported as handled only outside edit mode.
                return (!settings.isEditing());
            }
        };
        rowItemRoot.setOnLongClickListener(itemLongClickListener);

        if (settings.isEditing()) {
            checkBox.setVisibility(View.VISIBLE);
            // The listener is removed before the stored state is restored, so restoring does not
            // add or remove a skin.
            checkBox.setOnCheckedChangeListener(null);
            if (context instanceof BookshelfDesignListActivity) {
                checkBox.setChecked(((BookshelfDesignListActivity) context)
                        .getCachedItems().containsKey(skin.getSkinId()));
            }

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    // Updates the activity directly with this one skin. The node's own selected
                    // flag is not changed.
                    if (context instanceof BookshelfDesignListActivity) {
                        if (isChecked) {
                            ((BookshelfDesignListActivity) context).addItem(skin);
                        } else {
                            ((BookshelfDesignListActivity) context)
                                    .removeSelectedBook(skin);
                        }
                    }
                    notifyDataSetChanged();
                }
            });
        } else {
            checkBox.setVisibility(View.GONE);
        }

        bindItemCover(rowItemRoot, skin);
    }

    /**
     * Keeps rowGroups in step with the visible window. The pool view at index i holds item
     * firstVisible+i. Views leaving one end are moved to the other end and bound to the items
     * coming into view. When force is set, or the new window does not overlap the old one, every
     * view is bound again.
     */
    private void recycleRows(ShelfNode node, int itemWidth,
            LinkedList<ViewGroup> rowGroups,
            ObservableHorizontalScrollView scrollView, boolean force) {

        final SkinDetail[] items = (SkinDetail[]) node.getItem2();
        if (items.length == 0) {
            return;
        }

        // first and last positions
        int newFirst = node.getScrollX() / itemWidth;

        if (newFirst < 0) {
            newFirst = 0;
        }

        int newLast = newFirst + rowGroups.size() - 1;

        if (newLast >= items.length) {
            newLast = items.length - 1;
            newFirst = newLast - rowGroups.size() + 1;
            if (newFirst < 0) {
                newFirst = 0;
            }
        }

        // scrollX
        scrollView.setScrollXonLayout(node.getScrollX());

        // recycle groups
        if (!force) {
            // If there is no overlap with the last window, moving views would leave gaps, so every
            // view is bound again.
            if (newFirst > node.lastVisible || newLast < node.firstVisible) {
                force = true;
            } else if (newFirst <= node.firstVisible) {
                // scrolled back: move groups from the end to the front
                for (int c = 0; c < node.lastVisible - newLast; ++c) {
                    int index = node.firstVisible - 1 - c;
                    if (index < 0) {
                        break;
                    }

                    ViewGroup rowGroup = rowGroups.removeLast();
                    rowGroups.addFirst(rowGroup);
                    bindRowItem(rowGroup, itemWidth, index, items[index]);
                }
            } else {
                // scrolled forward: move groups from the front to the end
                for (int c = 0; c < newFirst - node.firstVisible; ++c) {
                    int index = node.lastVisible + 1 + c;
                    if (index >= items.length) {
                        break;
                    }

                    ViewGroup rowGroup = rowGroups.removeFirst();
                    rowGroups.addLast(rowGroup);
                    bindRowItem(rowGroup, itemWidth, index, items[index]);
                }
            }
        }

        if (force) {
            // Binds each item in the window to the pool view at the same offset from newFirst.
            for (int x = newFirst; x <= newLast; ++x) {
                ViewGroup rowGroup = rowGroups.get(x - newFirst);
                bindRowItem(rowGroup, itemWidth, x, items[x]);
            }
        }

        // The window is stored on the node, so the next scroll is compared against it.
        node.firstVisible = newFirst;
        node.lastVisible = newLast;
    }

    /**
     * Appends a new child of the root that holds the item, and returns it. It does not search, so
     * passing the same item twice adds two nodes.
     */
    public ShelfNode findNode(Object item) {
        return rootNode.addChild(item);
    }

    @Override
    public int getCount() {
        // Counts every node reachable through expanded nodes. A new root has no children and is
        // not expanded, so the count is 0 until the root has children and is expanded.
        return this.rootNode.getVisibleLeafCount();
    }

    @Override
    public Object getItem(int position) {
        return getNodeAt(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Reuses convertView when given one. Every row uses one layout, and the binder switches its
     * sections on or off.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater li = LayoutInflater.from(parent.getContext());
            convertView = li.inflate(2131492950, parent, false);
        }

        View v = convertView;
        ((TextView) v.findViewById(2131296806)).setText(String
                .valueOf(position));

        ShelfNode node = getNodeAt(position);
        // The order matters: a single skin, then an array of skins. Any other item is treated as a
        // folder.
        if (node.getItem2() instanceof SkinDetail) {
            bindBookItem(v, node);
        } else if (node.getItem2() instanceof SkinDetail[]) {
            bindBookRow(v, node);
        } else {
            bindFolderItem(v, node);
        }

        return v;
    }

    /**
     * Drops the whole tree, with its expansion, selection and scroll state. It does not call
     * notifyDataSetChanged.
     */
    public void reset() {
        this.rootNode = new ShelfNode(null);
    }

    public ShelfNode getNodeAt(int position) {
        // Adds one because getChildAt(0) returns the root itself, which is not a row.
        return this.rootNode.getChildAt(position + 1);
    }

    public ShelfNode getRootNode() {
        return this.rootNode;
    }

    /**
     * An inner class, so setSelected can reach the adapter's context and update the activity's
     * selection.
     */
    public class ShelfNode {

        private ShelfNode parent;
        private Object item;
        private Integer count;
        private List children;
        /**
         * The root has depth 0. Each child is one deeper than its parent.
         */
        private int depth;

        // visible range in a book row
        private int firstVisible;
        private int lastVisible;

        // scroll position
        private int scrollX;

        // selection
        private boolean selected;

        // expanded
        private boolean expanded;

        private ShelfNode() {
        }

        private ShelfNode(Object item) {
            this.item = item;
        }

        /**
         * Creates the child list on the first add. Children keep the order in which they are
         * added.
         */
        public ShelfNode addChild(Object item) {
            ShelfNode node = new ShelfNode(item);
            node.parent = this;
            node.depth = this.depth + 1;

            if (this.children != null) {
                this.children.add(node);
            } else {
                this.children = new ArrayList();
                this.children.add(node);
            }

            return node;
        }

        public Integer getCount2() {
            return count;
        }

        public List getChildren() {
            return this.children;
        }

        public int getDepth() {
            return this.depth;
        }

        public boolean isExpanded() {
            return this.expanded;
        }

        /**
         * Counts every visible descendant, not only leaves. Each child of an expanded node counts
         * 1, plus its own visible count. For example, an expanded root with folder A (expanded, 3
         * children) and folder B (collapsed, 2 children) gives 2+3+0=5.
         */
        public int getVisibleLeafCount() {
            if (this.children == null) {
                return 0;
            }

            if (!this.expanded) {
                return 0;
            }

            int count = this.children.size();

            for (Iterator it = this.children.iterator(); it.hasNext();) {
                ShelfNode node = (ShelfNode) it.next();
                count += node.getVisibleLeafCount();
            }

            return count;
        }

        public boolean isSelected() {
            return this.selected;
        }

        /**
         * True only when no skin in this node's item or in any descendant has internal equal to 0.
         * A node with no children passes if its own item does.
         */
        public boolean isAllChecked() {

            final boolean checkedRecursive = isAllCheckedRecursive();

            if (checkedRecursive) {

                if (children == null) {

                    return true;

                } else {

                    for (final Iterator<ShelfNode> it = children.iterator(); it
                            .hasNext();) {

                        if (!it.next().isAllCheckedRecursive()) {

                            return false;
                        }
                    }

                }
            } else {
                return false;
            }

            return true;
        }

        /**
         * Returns false at the first skin with internal equal to 0, whether it is a single item or
         * in an array. It then walks every child, whether or not it is expanded. An empty array
         * passes.
         */
        private boolean isAllCheckedRecursive() {

            if (this.item instanceof SkinDetail) {

                SkinDetail skin = (SkinDetail) this.item;
                if (skin.internal == 0) {
                    return false;
                }
            }

            if (this.item instanceof SkinDetail[]) {
                SkinDetail[] skins = (SkinDetail[]) this.item;

                for (int i = 0, n = skins.length; i < n; ++i) {
                    if (skins[i].internal == 0) {
                        return false;
                    }
                }
            }

            // children
            if (this.children == null) {
                return true;
            }

            for (final Iterator<ShelfNode> it = children.iterator(); it
                    .hasNext();) {

                if (!it.next().isAllCheckedRecursive()) {

                    return false;
                }
            }

            return true;
        }

        /**
         * Sums over all descendants, whatever their expanded state. A single skin counts 1, an
         * array counts its length, and other items count 0. The node's own item is not counted.
         * For example, a folder holding a row of 4 skins and a subfolder of 2 single skins gives
         * 4+0+2=6.
         */
        public int countBooks() {
            if (this.children == null) {
                return 0;
            }

            int count = 0;

            for (Iterator it = this.children.iterator(); it.hasNext();) {

                ShelfNode node = (ShelfNode) it.next();

                if (node.getItem2() instanceof SkinDetail[]) {
                    count += ((SkinDetail[]) node.getItem2()).length;
                } else if (node.getItem2() instanceof SkinDetail) {
                    ++count;
                }

                count += node.countBooks();
            }

            return count;
        }

        public Object getItem2() {
            return this.item;
        }

        /**
         * The inverse of getChildAt on the root. It counts the earlier siblings, their visible
         * descendants, the parent's position and one for the parent. For example, with A
         * (expanded, 3 children) then B under the root, B gives 1+3+0+1=5, and getNodeAt(4)
         * returns it. Ancestors' expanded state is not checked.
         */
        public int getPosition() {
            if (this.parent == null) {
                return 0;
            }

            int position = this.parent.getChildren().indexOf(this);
            int total = position;

            for (int i = 0; i < position; ++i) {
                total += ((ShelfNode) this.parent.getChildren().get(i))
                        .getVisibleLeafCount();
            }

            return total + this.parent.getPosition() + 1;
        }

        public int getScrollX() {
            return this.scrollX;
        }

        /**
         * Walks depth-first. Position 0 is this node. Each child uses one position for itself,
         * followed by its visible descendants. For example, position 5 with A (3 visible) then B:
         * at A it drops to 4, which is more than 3, so it becomes 1; at B it drops to 0, and B is
         * returned. Returns null when the position is negative, is out of range, or the node is
         * collapsed or has no children.
         */
        public ShelfNode getChildAt(int position) {
            if (position == 0) {
                return this;
            }
            if (position < 0) {
                return null;
            }
            if (this.children == null) {
                return null;
            }
            if (!this.expanded) {
                return null;
            }
            for (final Iterator<ShelfNode> it = this.children.iterator(); it
                    .hasNext();) {

                final ShelfNode node = it.next();

                if (--position == 0) {
                    return node;
                }

                // When the remaining position equals the child's visible count, the search goes
                // down into that child and returns its last visible descendant.
                if (position > node.getVisibleLeafCount()) {
                    position -= node.getVisibleLeafCount();
                } else {
                    return node.getChildAt(position);
                }
            }

            return null;
        }

        /**
         * Stores the flag. For skin nodes, it also adds or removes each skin in the activity.
         * Folder nodes only store the flag.
         */
        public void setSelected(boolean selected) {
            this.selected = selected;

            if (this.item instanceof SkinDetail) {
                if (selected) {
                    if (context instanceof BookshelfDesignListActivity) {
                        ((BookshelfDesignListActivity) context)
                                .addItem((SkinDetail) this.item);
                    }
                } else {
                    if (context instanceof BookshelfDesignListActivity) {
                        ((BookshelfDesignListActivity) context)
                                .removeSelectedBook((SkinDetail) this.item);
                    }
                }
            } else if (this.item instanceof SkinDetail[]) {
                SkinDetail[] items = (SkinDetail[]) this.item;
                if (selected) {
                    for (int i = 0; i < items.length; i++) {
                        if (context instanceof BookshelfDesignListActivity) {
                            ((BookshelfDesignListActivity) context)
                                    .addItem(items[i]);
                        }
                    }
                } else {
                    for (int i = 0; i < items.length; i++) {
                        if (context instanceof BookshelfDesignListActivity) {
                            ((BookshelfDesignListActivity) context)
                                    .removeSelectedBook(items[i]);
                        }
                    }
                }
            }
        }

        /**
         * The node is updated before its children. The recursion ends at nodes with no children.
         */
        public void setSelectedRecursive(boolean selected) {
            setSelected(selected);

            if (this.children == null) {
                return;
            }

            for (Iterator it = this.children.iterator(); it.hasNext();) {
                ShelfNode node = (ShelfNode) it.next();
                node.setSelectedRecursive(selected);
            }

        }

        /**
         * Does nothing on a node with no children. Leaves always stay collapsed, and the root can
         * be expanded only after its first child is added.
         */
        public void setExpanded(boolean expanded) {
            if (this.children == null) {
                return;
            }

            this.expanded = expanded;
        }

        /**
         * Sets the flag on this node and on each descendant that has children. Passing true opens
         * the whole subtree.
         */
        public void setExpandedRecursive(boolean expanded) {
            if (this.children == null) {
                return;
            }

            this.expanded = expanded;

            for (Iterator it = this.children.iterator(); it.hasNext();) {
                ShelfNode node = (ShelfNode) it.next();
                node.setExpandedRecursive(expanded);
            }

        }

        /**
         * Sets the flag on this node, if it has children, and on every ancestor up to the root.
         * Passing true makes the node reachable through getChildAt.
         */
        public void setExpandedUpward(boolean expanded) {

            if (this.children != null) {
                this.expanded = expanded;
            }

            if (this.parent == null) {
                return;
            }

            this.parent.setExpandedUpward(expanded);
        }

        public void setScrollX(int scrollX) {
            this.scrollX = scrollX;
        }
    }
}
