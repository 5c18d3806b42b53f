/*
 * Lists the device's images from the media store as selectable covers in a grid, and opens the
 * position-adjust screen for the one tapped. onCreateView builds the views, adapter and wait
 * dialog. onActivityCreated then starts loadImages, which clears the shared books list on the UI
 * thread, fills it from a background task and hands it back to the adapter on the UI thread. The
 * grid has 3 columns in portrait and 6 in landscape, and the count is updated on configuration
 * changes.
 */
package app.bookshelf.ui;

import jp.galnorex.kreader.android.epub.R;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.book.storage.BookInfo;
import app.db.CoverDao;
import app.dialog.WaitDialog;
import jp.galnorex.kreader.android.epub.bookshelf.CoverAdjustPositionActivity;
import jp.galnorex.kreader.android.epub.bookshelf.CoverSelectImageActivity;
import jp.galnorex.kreader.android.epub.support.DispatcherPool;
import jp.welvimex.chromium.base.ThreadUtils;

public class LocalCoverFragment extends Fragment {

    private LinearLayout emptyView;
    private RecyclerView recyclerView;
    private CoverGridAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Shared with the adapter and rebuilt by loadImages; holds BookInfo entries whose revision
     * date field carries an image path.
     */
    private List books;
    private int spanCount = 3;
    private WaitDialog progressDialog;

    private void loadImages() {
        DispatcherPool.getInstance().shutdown();
        DispatcherPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // This latch is counted down in the finally block, so the wait below returns once
                // the query step ends, whether it succeeds or fails.
                final CountDownLatch waitForLoad = new CountDownLatch(1);
                Cursor cursor = null;
                try {
                    final CountDownLatch blockCount = new CountDownLatch(1);
                    // The list and adapter are reset and the wait dialog is shown on the UI
                    // thread, since views may only be touched there.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            books.clear();
                            adapter.setItems(books);
                            blockCount.countDown();
                            if (!progressDialog.isShowing()) {
                                progressDialog.show();
                            }
                        }
                    });
                    // Wait until the list has been cleared on the UI thread.
                    try {
                        blockCount.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // If the fragment has been detached, no query runs and the list stays empty,
                    // so the grid ends up showing the empty view.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                        while (cursor.moveToNext()) {
                            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            // Only paths whose bounds decode are kept, so unreadable or non-image
                            // files are skipped.
                            if (isValidImage(path)) {
                                BookInfo info = new BookInfo();
                                info.setRevisionDate(path);
                                books.add(info);
                            }
                        }
                        // Reverses whatever order the provider returned, since the query passes no
                        // sort order.
                        Collections.reverse(books);
                    }
                } catch (Exception e) {
                    // Any failure is printed, and the partial list is still shown.
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    waitForLoad.countDown();
                }

                try {
                    waitForLoad.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The adapter, dialog and view visibility are updated back on the UI thread once
                // loading ends.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(books);
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        final int bookCount = books.size();
                        if (bookCount <= 0) {
                            showEmpty();
                        } else {
                            showGrid();
                        }
                    }
                });
            }
        });
    }

    private void showGrid() {
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Decodes only the image header (inJustDecodeBounds), so no pixels are loaded; BitmapFactory
     * leaves outWidth at -1 when decoding fails, and a zero width is rejected as well.
     */
    public static boolean isValidImage(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth == -1) {
            return false;
        }
        if (opts.outWidth == 0) {
            return false;
        }
        return true;
    }

    private void showEmpty() {
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadImages();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape switches to 6 columns and portrait to 3; any other orientation keeps the
        // current count but still resizes the items.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                spanCount = 6;
                layoutManager.setSpanCount(6);
                adapter.setColumns(spanCount);
                adapter.recalculateSizes();
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                spanCount = 3;
                layoutManager.setSpanCount(3);
                adapter.setColumns(spanCount);
                adapter.recalculateSizes();
                break;
            default:
                adapter.setColumns(spanCount);
                adapter.recalculateSizes();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(2131493082, container, false);
        emptyView = rootView.findViewById(R.id.empty_view);
        books = new ArrayList();
        recyclerView = rootView.findViewById(R.id.local_list);
        if (getActivity() != null) {
            // A resource value of "yes" selects 6 columns before orientation is considered.
            String set = getActivity().getResources().getString(2131756796);
            boolean isDesignLarge = "yes".equals(set);
            if (isDesignLarge) {
                spanCount = 6;
            }
        }

        // Orientation overrides the resource choice: for example, "yes" in portrait gives 6 and
        // then 3, so the resource value only decides the count when the orientation is undefined.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                spanCount = 6;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                spanCount = 3;
                break;
        }

        adapter = new CoverGridAdapter(getActivity(), spanCount, books);
        recyclerView.setAdapter(adapter);
        layoutManager = new GridLayoutManager(getActivity(), spanCount);
        recyclerView.setLayoutManager(layoutManager);
        ItemSpacingDecoration decoration = new ItemSpacingDecoration(getActivity(), 2, false);
        recyclerView.addItemDecoration(decoration);
        // Tapping a cover starts CoverAdjustPositionActivity with the cover, the LOCAL kind and
        // the host's bookshelf id; the cast requires the host to be a CoverSelectImageActivity.
        adapter.setClickListener(new CoverGridAdapter.OnBookClickListener() {
            @Override
            public void onBookClick(BookInfo info) {
                Intent intent = new Intent(getActivity(), CoverAdjustPositionActivity.class);
                intent.putExtra("kind", CoverDao.CoverType.LOCAL);
                intent.putExtra("coverInfo", info);
                intent.putExtra("BookshelfId", ((CoverSelectImageActivity) getActivity()).getBookshelfId());
                startActivity(intent);
            }
        });
        // Created here because loadImages, started later in onActivityCreated, shows and dismisses
        // it.
        progressDialog = new WaitDialog(getContext());
        return rootView;
    }

}
