/*
 * Binds a shared list of ProductInfo items into horizontal RecyclerView cells, one per product,
 * each showing title, uuid, cover, badge, download state and a check button. Each bind resolves
 * the product's local book record, caching it on the ProductInfo, then picks cover, badge and
 * button behaviour by whether that record exists and is completed, and by BookDownloadManager's
 * queue and active state for the uuid. Cover taps go to CoverClickListener or the activity's
 * startReadingItem; the button runs a DeviceResetTask whose callback toggles the checked state
 * through the activity or shows an error dialog.
 */
package app.reader.glue;

import dialogs.ResetDialogs;

import app.sync.ApiResultCode;

import app.bookshelf.ui.BookInfoSource;

import app.db.BookDatabase;

import app.dialog.WaitDialog;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.EpubViewerSettings;
import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.FinishReadingActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.ProductInfo;

import app.epub.nav.DeviceResetTask;

public class FinishReadingAdapter extends RecyclerView.Adapter<FinishReadingViewHolder> {
    /**
     * Package-visible because CoverClickListener and DialogActionListener call the activity's
     * read, fetch and open requests through it.
     */
    FinishReadingActivity activity;

    /**
     * Held by reference, so item positions here match the caller's list; bindItem also writes
     * resolved book records back into these items.
     */
    final List<ProductInfo> items;
    BookDatabase repository;
    /**
     * When true, covers with no local record are drawn at half alpha.
     */
    boolean dimUnavailable;
    private EpubViewerSettings viewerCallback;

    /**
     * Read only by the reset error callback, which dismisses it when it is non-null.
     */
    WaitDialog progressDialog;

    public FinishReadingAdapter(FinishReadingActivity activity, BookDatabase repository, List<ProductInfo> items, EpubViewerSettings viewerCallback, boolean dimUnavailable) {
        this.activity = activity;
        this.items = items;
        this.repository = repository;
        this.dimUnavailable = dimUnavailable;
        this.viewerCallback = viewerCallback;
    }

    @NonNull
    @Override
    public FinishReadingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull FinishReadingViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public FinishReadingViewHolder createItemView(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(2131493056, parent, false);
        return new FinishReadingViewHolder(itemView);
    }

    public void bindItem(FinishReadingViewHolder holder, int position) {
        String title = items.get(position).getTitle();
        holder.titleView.setText(title);
        String uuid = items.get(position).getUuid();
        TextView subtitle = holder.subtitleView;
        subtitle.setText(uuid);
        // Outer edges of the row get 16 dp, the gaps between cells 1 dp on each side.
        int edgePadding = LayoutUtils.dpToPx(activity, 16.0F);
        int innerPadding = LayoutUtils.dpToPx(activity, 1.0F);
        // The first and last cells get a wider padding on their outer edge.
        int adapterPosition = holder.getAdapterPosition();
        // With three items, position 0 gets 16 dp left and 1 dp right, position 1 gets 1 dp both
        // sides, and position 2 gets 1 dp left and 16 dp right. A single item only takes this
        // first-cell case, so only its left edge is wide. A holder with no adapter position (-1)
        // falls to the inner padding.
        if (adapterPosition != 0) {
            int lastPosition = items.size() - 1;
            int currentPosition = holder.getAdapterPosition();
            LinearLayout container;
            if (lastPosition != currentPosition) {
                container = holder.container;
                container.setPadding(innerPadding, 0, innerPadding, 0);
            } else {
                container = holder.container;
                container.setPadding(innerPadding, 0, edgePadding, 0);
            }
        } else {
            holder.container.setPadding(edgePadding, 0, innerPadding, 0);
        }

        int coverWidth = LayoutUtils.dpToPx(activity, 106.0F);
        int coverHeight = LayoutUtils.dpToPx(activity, 149.0F);
        // Target size of the cover image, 106 by 149 dp, converted to pixels.
        Rect coverRect = new Rect(0, 0, coverWidth, coverHeight);
        BookImageCache.loadPermanentWithScaleType(uuid, items.get(position).getThumbnailUrl(), holder.coverImage, activity, null, coverRect, true, 3);
        BookInfoSource book;
        // A record found in the repository is stored on the item, so later binds skip the lookup.
        // A null result is stored as null, so the lookup repeats on each bind until a record
        // exists.
        if (items.get(position).getDetail() != null) {
            book = items.get(position).getDetail();
        } else {
            book = repository.findBook(uuid);
            items.get(position).setDetail(book);
        }

        // Runs for every cell, including ones with no record, so a recycled holder's progress
        // section is always reset.
        bindSection(book, holder.sectionLayout, items.get(position).getUuid());
        if (book != null) {
            holder.coverImage.setAlpha(1.0F);
            // Completed books always show the badge; the button and status icon appear only when
            // the item can be checked and the uuid is neither queued nor actively downloading.
            if (book.isCompleted()) {
                if (items.get(position).isCanCheck() && !BookDownloadManager.isQueued(uuid, app.sync.ProductInfo.ProductType.PRODUCT_NORMAL_BOOK) && !BookDownloadManager.isDownloadActive(uuid, app.sync.ProductInfo.ProductType.PRODUCT_NORMAL_BOOK)) {
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    bindStatusIcon(holder);
                } else {
                    holder.downloadButton.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.GONE);
                }

                holder.badgeImage.setVisibility(View.VISIBLE);
            } else {
                holder.downloadButton.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.GONE);
                holder.badgeImage.setVisibility(View.GONE);
            }

            if (dimUnavailable) {
                holder.coverImage.setAlpha(1.0F);
            }

            // Download state is captured at bind time, so the cover listener acts on the state of
            // the last bind, not the state at the moment of the tap.
            boolean activeEntry = BookDownloadManager.isDownloadActive(uuid, app.sync.ProductInfo.ProductType.PRODUCT_NORMAL_BOOK);
            boolean queued = BookDownloadManager.isQueued(uuid, app.sync.ProductInfo.ProductType.PRODUCT_NORMAL_BOOK);
            // The bind position is captured and used later to index the items list.
            holder.coverImage.setOnClickListener(new CoverClickListener(this, activeEntry, queued, book, position));
        } else {
            if (dimUnavailable) {
                holder.coverImage.setAlpha(0.5F);
            }

            // Without a record, the badge depends only on whether the product is digital.
            if (items.get(position).isDigital()) {
                holder.badgeImage.setVisibility(View.VISIBLE);
            } else {
                holder.badgeImage.setVisibility(View.GONE);
            }

            // Without a local book record, tapping the cover offers the product to buy or download
            // instead.
            holder.coverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.startReadingItem(items.get(position));
                }
            });
            // Unlike the completed-record case, this branch ignores the download queue when
            // deciding whether to show the button.
            if (items.get(position).isCanCheck()) {
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.statusIcon.setVisibility(View.VISIBLE);
                bindStatusIcon(holder);
            } else {
                holder.downloadButton.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.GONE);
            }
        }

        // Built per bind and captures position, so results apply to the item bound at that
        // position.
        DeviceResetTask.ResetCallback resetCallback = new DeviceResetTask.ResetCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                // Passes the negation of the current checked flag, for example false becomes true,
                // then highlights the same uuid.
                ProductInfo product = items.get(position);
                activity.applyCheckedState(product.getUuid(), !product.isChecked());
                activity.highlightItem(product.getUuid());
            }

            @Override
            public void onError(ApiResultCode resultCode) {
                WaitDialog dialog = progressDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }

                // Only this result code gets the cannot-reset dialog; every other code gets the
                // generic failure dialog.
                if (ApiResultCode.E04001_CANNOT_RESET_DEVICES == resultCode) {
                    ResetDialogs.showCannotResetDevices(activity);
                } else {
                    ResetDialogs.showResetFailed(activity);
                }

            }
        };
        View downloadButton = holder.downloadButton;
        boolean buttonVisible = false;
        int visibility = downloadButton.getVisibility();
        // Zero is View.VISIBLE, so only a visible button gets a new click listener; INVISIBLE or
        // GONE buttons get none on this bind.
        if (visibility == 0) {
            buttonVisible = true;
        }

        if (buttonVisible) {
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Asks the task for the opposite of the item's checked flag as read at tap
                    // time, not at bind time.
                    new DeviceResetTask(activity, uuid, !items.get(position).isChecked(), resetCallback).execute();
                }
            });
        }
    }

    /**
     * Picks the status icon from the holder's current adapter position rather than a passed-in
     * index.
     */
    public void bindStatusIcon(FinishReadingViewHolder holder) {
        int position = holder.getAdapterPosition();
        // Returns early for a holder with no position (-1) or one past the end of the list, so a
        // stale holder never indexes out of range.
        if (position < 0) {
            return;
        }
        int count = getItemCount();
        if (count <= position) {
            return;
        }
        boolean checked = items.get(position).isChecked();
        boolean global = items.get(position).isGlobal();
        // Non-global items use one icon pair, checked at 0.8 alpha and unchecked at full alpha;
        // global items use a second pair, both at 0.8 alpha.
        if (!global) {
            if (checked) {
                holder.statusIcon.setImageResource(2131231077);
                holder.statusIcon.setAlpha(0.8F);
            } else {
                holder.statusIcon.setImageResource(2131231075);
                holder.statusIcon.setAlpha(1.0F);
            }
            return;
        }

        if (checked) {
            holder.statusIcon.setImageResource(2131231253);
            holder.statusIcon.setAlpha(0.8F);
        } else {
            holder.statusIcon.setImageResource(2131231251);
            holder.statusIcon.setAlpha(0.8F);
        }

    }

    /**
     * Shows one of three section states for the uuid: hidden when there is no record or no
     * download, a progress bar while the download is active, or the count and text while it is
     * queued.
     */
    private void bindSection(BookInfoSource book, LinearLayout sectionLayout, String uuid) {
        LinearLayout progressLayout = (LinearLayout) sectionLayout.findViewById(R.id.item_progress_layout);
        TextView progressCount = (TextView) sectionLayout.findViewById(R.id.item_progress_count_textview);
        // The count text is half transparent, but fully opaque in dark mode.
        progressCount.setAlpha(0.5F);
        if (ThemeUtils.isDarkMode(activity)) {
            progressCount.setAlpha(1.0F);
        }

        TextView progressText = (TextView) sectionLayout.findViewById(R.id.item_progress_textview);
        if (book == null) {
            sectionLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            progressCount.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
        } else if (BookDownloadManager.isActive(uuid)) {
            sectionLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            progressCount.setVisibility(View.GONE);
            int childCount = progressLayout.getChildCount();
            // The first child's parent is the progress layout itself, so this clears all earlier
            // bars before a new one is added and rebinding does not stack them.
            if (childCount > 0) {
                ((ViewGroup) progressLayout.getChildAt(0).getParent()).removeAllViews();
            }

            View progressBar = BookDownloadManager.getProgressBar(activity, uuid);
            progressBar.setScaleY(1.0F);
            progressBar.setAlpha(0.5F);
            // The bar fills the layout both ways.
            progressLayout.addView(progressBar, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        } else if (BookDownloadManager.isQueued(uuid, app.sync.ProductInfo.ProductType.PRODUCT_NORMAL_BOOK)) {
            sectionLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            progressCount.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
        } else {
            sectionLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            progressCount.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
        }

        // Set in every state, including when the section is hidden; the listener is built from
        // this adapter and the uuid.
        sectionLayout.setOnClickListener(new DialogActionListenerHolder(this, uuid));
    }

    // Entry point for the section's click listener.
    public static void onSectionClicked(FinishReadingAdapter adapter, String uuid, View view) {
        // Static so the section's click listener can reach the private openBook method.
        adapter.openBook(uuid, view);
    }

    private void openBook(String uuid, View view) {
        // Cancels the uuid's normal-book download through BookDownloadManager, passing the
        // activity as the listener.
        BookDownloadManager.cancelWithListener(uuid, app.sync.ProductInfo.ProductType.PRODUCT_NORMAL_BOOK, activity);
    }
}
