/*
 * Backs a list of download entries, building one row per BookEntry held in the EntryCache. Each
 * row looks up the book by product id in a BookDatabase opened on the given SQLite handle, loads
 * its thumbnail, and shows its text and a sample or free label. It then puts the row in one of
 * four states: cancelled (resume only), the current download (live progress bar and cancel),
 * queued (waiting text and cancel), or finished (success or error text). Download state comes from
 * BookDownloadManager at bind time, so a row only moves between states when it is bound again.
 */
package jp.galnorex.kreader.android.epub.widget;

import app.sync.BookEntry;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookDatabase;
import app.dialog.ProgressBarUtils;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.DownloadError;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class DownloadStatusAdapter extends BaseAdapter {

    /**
     * Source of both the row count and each row's entry; positions index it directly.
     */
    private final EntryCache downloads;
    private Context context;
    private BookDatabase downloadStore;

    DownloadStatusAdapter(Context context, EntryCache downloads, SQLiteDatabase db) {
        this.context = context;
        this.downloads = downloads;
        downloadStore = new BookDatabase(context, db);
    }
    
    public BookEntry getDownloadItem(int position) {
        return downloads.getItem(position);
    }

    @Override
    public int getCount() {
        return downloads.getCount();
    }

    @Override
    public Object getItem(int position) {
        return getDownloadItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay tied to an entry if the cache reorders.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        
        // A recycled row keeps the texts and visibilities of the entry it showed before, which is
        // why the code below sets them again on each bind.
        if (convertView != null) {
            view = convertView;            
        } else {
            view = LayoutInflater.from(context).inflate(2131493046, parent, false);
        }

        final BookEntry item = getDownloadItem(position);
        // A null entry returns the row as is, either freshly inflated or still showing its earlier
        // entry.
        if (item == null) {
            return view;
        }

        final String cidStr = item.getProductId();
        BookInfoSource book = downloadStore.findBook(cidStr);

        ImageView imageView = view.findViewById(2131296288);
        imageView.setImageBitmap(null);

        // Thumbnails decode into a fixed 150x214 px box, about a 1:1.43 cover shape.
        Rect rect = new Rect(0, 0, 150, 214);
        String url = book.getThumbnailUrl();
        KReaderLog.debug("DownloadStatusActivity setDownloadingItem url:" + url);
        BookImageCache.loadPermanentWithRect(book.getVersion(), url, imageView, context, null, rect, false);

        String title = book.getLocalPath(context);
        KReaderLog.debug("DownloadStatusActivity setDownloadingItem title:" + title);
        ((TextView) view.findViewById(2131296314)).setText(title);
        ((TextView) view.findViewById(2131296315)).setText(cidStr);

        TextView restrictionText = view.findViewById(2131296313);
        // A sample (restricted) takes precedence over a free preview (limited). The empty text
        // clears a label left on a recycled row.
        if (item.isSample()) {
            restrictionText.setText(2131755614);
        } else if (item.isFree()) {
            restrictionText.setText(2131755613);
        } else {
            restrictionText.setText("");
        }

        View remaining = view.findViewById(2131297708);
        // Queued entries show the remaining marker; the finished branch below hides it again.
        if (BookDownloadManager.isQueued(item.getProductId(), item.getProductType())) {
            remaining.setVisibility(View.VISIBLE);
        } else {
            remaining.setVisibility(View.GONE);
        }

        View progressArea = view.findViewById(2131297192);
        View cancel = view.findViewById(2131296302);
        View pause = view.findViewById(2131296305);
        View resume = view.findViewById(2131296943);
        TextView status = view.findViewById(2131296308);
        TextView notStartedStatus = view.findViewById(2131298121);

        // A download stopped before its end is checked first, so it shows resume even while
        // listed as the current one.
        if (item.isCancelled()) {
            progressArea.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
            pause.setVisibility(View.GONE);
            resume.setVisibility(View.VISIBLE);
            status.setVisibility(View.GONE);
        } else if (BookDownloadManager.isCurrentDownload(cidStr)) {
            progressArea.setVisibility(View.VISIBLE);

            // BookDownloadManager has no pause: a running download offers cancel only.
            cancel.setVisibility(View.VISIBLE);
            pause.setVisibility(View.GONE);
            resume.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
            notStartedStatus.setVisibility(View.GONE);

            LinearLayout downloadingStatus = progressArea.findViewById(2131297191);
            downloadingStatus.setVisibility(View.VISIBLE);
            // Clears a bar added when this recycled row last showed a current download, so only
            // one bar appears.
            downloadingStatus.removeAllViews();
            ProgressBar bar = BookDownloadManager.getProgressBar(context, cidStr);
            bar.setAlpha(1.0F);
            downloadingStatus.addView(bar);

            // On Android 10 (API 29) and up, ProgressBarUtils sets the minimum width. Earlier
            // versions get the width through the layout params, which exist here because addView
            // has just run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ProgressBarUtils.setBarMinWidth(bar, context.getResources().getDimensionPixelSize(2131165518));
            } else {
                ViewGroup.LayoutParams layoutParams = bar.getLayoutParams();
                layoutParams.width = context.getResources().getDimensionPixelSize(2131165518);
                bar.setLayoutParams(layoutParams);
            }
        } else if (BookDownloadManager.isQueued(cidStr, item.getProductType())) {
            progressArea.setVisibility(View.VISIBLE);
            // Queued rows keep the progress area but hide its bar container, leaving only the
            // waiting text.
            view.findViewById(2131297191).setVisibility(View.GONE);

            notStartedStatus.setText(2131755626);
            notStartedStatus.setVisibility(View.VISIBLE);

            cancel.setVisibility(View.VISIBLE);
            pause.setVisibility(View.GONE);
            resume.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
        } else {
            // INVISIBLE, unlike GONE, keeps the area's space, so finished rows stay laid out like
            // active ones.
            progressArea.setVisibility(View.INVISIBLE);

            DownloadError error = item.getFileFormat();
            // A null result from getFileFormat selects the success string and color; any
            // DownloadError selects the error string, start-aligned.
            if (error == null) {
                status.setText(2131755587);
                int color = context.getResources().getColor(2131099695);
                status.setTextColor(color);
            } else {
                status.setText(context.getString(2131755606));
                status.setGravity(Gravity.START);
                status.setTextColor(context.getResources().getColor(2131099960));
            }
            status.setVisibility(View.VISIBLE);

            notStartedStatus.setVisibility(View.GONE);
            remaining.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
            pause.setVisibility(View.GONE);
            resume.setVisibility(View.GONE);
        }

        return view;
    }
}
