/*
 * Turns broadcast intents into listener callbacks. Each constructor stores one of three listeners
 * and leaves the other two null, so an instance must only receive the actions that belong to its
 * listener. For the download action, the extras carry a serialized DownloadAction under
 * KEY_ACTION, which picks the callback, plus an id, a BookEntry or a BookInfoSource depending on
 * the case. The store-finish and disconnect actions carry nothing and just notify their listener.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.bookshelf.ui.BookInfoSource;
import app.sync.BookEntry;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;

public class DownloadActionReceiver extends BroadcastReceiver {

  /**
   * Intent action strings that onReceive compares against; only ACTION_GALNOREX reads any extras.
   */
  public static String ACTION_GALNOREX = "GALNOREX_ACTION";
  public static String ACTION_STORE_FINISH = "STORE_FINISH_ACTION";
  public static String ACTION_GPP_DISCONNECT = "GPP_DISCONNECT_ACTION";
  /**
   * Extra keys inside the download intent's bundle: KEY_ACTION holds a DownloadAction, KEY_UUID a
   * string id, KEY_INFO a BookEntry and KEY_BOOK a BookInfoSource.
   */
  public static String KEY_ACTION = "action";
  public static String KEY_UUID = "uuid";
  public static String KEY_BOOK = "book";
  public static String KEY_INFO = "info";
  /**
   * Sent as a Serializable extra, so the sender and this receiver must share these constants; each
   * one maps to one DownloadListener method.
   */
  public static enum DownloadAction {
    DOWNLOAD_COMPLETE,
    DOWNLOAD_COMPLETE_VIEW_RESERVATION,
    DOWNLOAD_FAILED,
    DOWNLOAD_FAILED_FOR_MAINTENANCE,
    DOWNLOAD_CANCEL,
    DOWNLOAD_CANCEL_COMPLETE,
    DOWNLOAD_ADD_LIST,
    DOWNLOAD_START;

    private DownloadAction() {
    }
  }

  private DownloadListener downloadListener;
  private StoreFinishListener storeFinishListener;
  private GppDisconnectListener gppDisconnectListener;

  public DownloadActionReceiver(DownloadListener downloadListener) {
    this.downloadListener = downloadListener;
  }

  public DownloadActionReceiver(StoreFinishListener storeFinishListener) {
    this.storeFinishListener = storeFinishListener;
  }

  public DownloadActionReceiver(GppDisconnectListener gppDisconnectListener) {
    this.gppDisconnectListener = gppDisconnectListener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (action.equals(ACTION_GALNOREX)) {
      Bundle bundle = intent.getExtras();

      // Set before dispatch, so the flag is raised for every download action, whatever the switch
      // then does with it.
      MyBookListActivity.markRefreshNeeded();

      DownloadAction downloadAction = (DownloadAction) bundle.getSerializable(KEY_ACTION);
      switch (downloadAction) {
        case DOWNLOAD_COMPLETE:
          downloadListener.onDownloadComplete(bundle.getString(KEY_UUID),
              (BookEntry) bundle.getSerializable(KEY_INFO));
          return;
        // The only case that reads KEY_BOOK instead of an id and a BookEntry.
        case DOWNLOAD_COMPLETE_VIEW_RESERVATION:
          downloadListener.onDownloadCompleteViewReservation((BookInfoSource) bundle.getSerializable(KEY_BOOK));
          return;
        case DOWNLOAD_FAILED:
          downloadListener.onDownloadFailed(bundle.getString(KEY_UUID),
              (BookEntry) bundle.getSerializable(KEY_INFO));
          return;
        case DOWNLOAD_FAILED_FOR_MAINTENANCE:
          downloadListener.onDownloadFailedForMaintenance(
              bundle.getString(KEY_UUID), (BookEntry) bundle.getSerializable(KEY_INFO));
          return;
        // Cancel, add-to-list and start pass only the id; a BookEntry extra, if present, is
        // ignored.
        case DOWNLOAD_CANCEL:
          downloadListener.onDownloadCancel(bundle.getString(KEY_UUID));
          return;
        case DOWNLOAD_CANCEL_COMPLETE:
          downloadListener.onDownloadCancelComplete(bundle.getString(KEY_UUID),
              (BookEntry) bundle.getSerializable(KEY_INFO));
          return;
        case DOWNLOAD_ADD_LIST:
          downloadListener.onDownloadAddList(bundle.getString(KEY_UUID));
          return;
        case DOWNLOAD_START:
          downloadListener.onDownloadStart(bundle.getString(KEY_UUID));
          return;
        default:
          break;
      }
    } else if (action.equals(ACTION_STORE_FINISH)) {
      storeFinishListener.onStoreFinish();
    } else if (action.equals(ACTION_GPP_DISCONNECT)) {
      gppDisconnectListener.onGppDisconnect();
    }

  }

  /**
   * Callbacks for ACTION_GALNOREX; the String argument is the value stored under KEY_UUID and the
   * BookEntry the one under KEY_INFO.
   */
  public interface DownloadListener {

    public void onDownloadComplete(String str, BookEntry bookInfo);

    public void onDownloadCompleteViewReservation(BookInfoSource bookInfo);

    public void onDownloadFailed(String str, BookEntry bookInfo);

    public void onDownloadFailedForMaintenance(String str, BookEntry bookInfo);

    public void onDownloadCancel(String str);

    public void onDownloadCancelComplete(String str, BookEntry bookInfo);

    public void onDownloadAddList(String str);

    public void onDownloadStart(String str);
  }

  public interface GppDisconnectListener {

    public void onGppDisconnect();
  }

  public interface StoreFinishListener {

    public void onStoreFinish();
  }
}
