/*
 * Lists the products that ContentLoadTask loads for the current book's uuid, lets the user rate
 * and share that book, and mirrors download progress on each listed row. onCreate opens the
 * database and book store, then fills two lists through renderBookList. Each row gets a
 * BookRowClickListener, which drives the purchase, download and open flows in the neighbouring
 * listener classes. Those listeners reach back into the package-private fields currentUri,
 * pageState, bookStore and pendingDialog, and many exits send a local broadcast before finish().
 * Download callbacks find rows by uuid in both lists and toggle their progress and status views.
 * onPause and onResume pair the receiver registration and the two PageViewActivity callbacks.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.bookshelf.ui.BookInfoSource;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.db.RatingDao;

import app.sync.ApiResultCode;
import app.sync.BackgroundSyncTask;
import app.sync.BookEntry;
import app.sync.BookMeterSyncTask;
import app.sync.ContentLoadTask;
import app.sync.HoldTerminalTask;
import app.sync.ProductInfo;
import app.sync.RatingRegisterTask;
import app.sync.RatingUpdateTask2;

import app.subscription.CourseStatusManager;

import store.item.StoreProduct;

import app.dialog.DialogUtils;
import app.dialog.LayoutModes;
import app.dialog.WaitDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;


import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.BookOpener;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.ShareHelper;
import jp.galnorex.kreader.android.epub.support.StatusCodes;
import jp.galnorex.kreader.android.epub.widget.CustomRatingBar;
import jp.galnorex.kreader.android.epub.widget.HeaderView;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public class ContinuationsPurchaseActivity extends KreaderBaseActivity {
   /**
    * Static, so every instance shares it. Only the static setter sets it, and onPause and a window
    * focus gain reset it to false.
    */
   private static boolean closeRequested = false;
   /**
    * Registered in onResume and unregistered in onPause, so it receives only between those two
    * calls.
    */
   private DownloadActionReceiver pageViewReceiver = new DownloadActionReceiver(this);
   /**
    * Builder of the confirm dialog currently offered from a row tap, or null. BookRowClickListener
    * shows no new confirm while it is set, and the dialog's negative button, its cancel, or its
    * positive listener sets it back to null.
    */
   AlertDialog.Builder pendingDialog = null;
   /**
    * Set in onPause after dispatchFirst ran, so onResume knows to run dispatchSecond.
    */
   private boolean pendingReset = false;
   private String currentUuid;
   String currentUri;
   /**
    * Application viewer settings; its bookmark-save flag fills every goto_head extra this package
    * sends.
    */
   EpubViewerSettings pageState;
   BookshelfStore2 bookStore;
   /**
    * Writable database behind bookStore, ratingStore and the BookDatabase handed to BookOpener.
    */
   private SQLiteDatabase database;
   /**
    * Created only when bundleFlag is false; otherwise it stays null.
    */
   private RatingDao ratingStore;
   /**
    * One of two rating bars, chosen in onCreate by which section is visible.
    */
   private CustomRatingBar ratingBar;
   /**
    * From the subscriptionFlag extra. It drops rows whose stored description is a server error
    * code, and it keeps the rating out of shares.
    */
   private boolean subscriptionFlag;
   private WaitDialog loadingDialog;
   /**
    * Current book record, looked up once in onCreate; onPause and onSubscriptionStatusUpdated
    * check it for null before use.
    */
   private BookInfoSource book;

   final BookInfoSource findBook(String uuid) {
      return this.bookStore.findBook(uuid);
   }

   /**
    * Opens or fetches a stored book after a row choice; a null or locked book does nothing. A book
    * not yet available on the device needs the network. The goto_head broadcast goes first. Then a
    * hidden book in the progressive start state closes this screen with a finish broadcast
    * carrying the uuid and previous=true, and any other book opens via BookOpener. An available
    * book sends goto_head and returns result 10001.
    */
   final void openBookOrPurchase(BookInfoSource bookInfo, String uuid) {
      if (bookInfo != null) {
         if (bookInfo.isLocked()) {
            return;
         }

         if (!bookInfo.isAvailable(this)) {
            if (NetworkUtils.isNetworkAvailable(this)) {
               // Sent before either the finish broadcast or the BookOpener call below.
               this.broadcastGotoHead();
               if (bookInfo.isHidden() && AppPreferences.isProgressiveStartState(this)) {
                  Intent intent = new Intent("PageViewActivityLocalBroadcastReceiver");
                  intent.putExtra("currentUri", this.currentUri);
                  intent.putExtra("goto_head", this.pageState.isBookMarkSaveChk());
                  intent.putExtra("action", "finish");
                  intent.putExtra("previous", true);
                  intent.putExtra("continuedBookUuid", uuid);
                  LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                  this.finish();
                  return;
               }

               (new BookOpener(this)).openBookSimple(new BookDatabase(this.database), bookInfo, true);
               return;
            }

            // Without a network only a toast appears, and the screen stays open.
            Toast.makeText(this, 2131755648, Toast.LENGTH_SHORT).show();
            return;
         }

         this.broadcastGotoHead();
         this.finishWithUuid(uuid, 10001);
      }

   }

   /**
    * Returns the builder without showing it. Negative and cancel clear pendingDialog. When a
    * caller keeps the builder in pendingDialog, the positive listener must clear the field itself,
    * as NegativeClickListener and ReadDialogListener do.
    */
   final AlertDialog.Builder buildConfirmDialog(Context context, int messageId, int positiveId, boolean withNegative, DialogInterface.OnClickListener listener) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setMessage(messageId);
      if (withNegative) {
         builder.setNegativeButton(2131755423, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               ContinuationsPurchaseActivity.this.pendingDialog = null;
            }
         });
      }

      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            ContinuationsPurchaseActivity.this.pendingDialog = null;
         }
      });
      builder.setPositiveButton(positiveId, listener);
      return builder;
   }

   /**
    * The uuid travels under "continuedBookUuid". openBookOrPurchase and onDownloadCompleteViewReservation both use
    * result code 10001.
    */
   private void finishWithUuid(String uuid, int resultCode) {
      Intent intent = new Intent();
      intent.putExtra("continuedBookUuid", uuid);
      this.setResult(resultCode, intent);
      this.finish();
   }

   /**
    * Carries currentUri and the bookmark-save flag with no action extra, unlike the finish
    * broadcasts elsewhere.
    */
   private void broadcastGotoHead() {
      if (KReaderLog.enabled) {
         KReaderLog.debug("reqBookMarkGotoHead");
      }

      Intent intent = new Intent("PageViewActivityLocalBroadcastReceiver");
      intent.putExtra("currentUri", this.currentUri);
      intent.putExtra("goto_head", this.pageState.isBookMarkSaveChk());
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }

   /**
    * Mirrors the application's bookmark-save flag into the checkbox and writes the user's changes
    * back to pageState.
    */
   private void setupBookmarkCheckbox() {
      CheckBox checkBox = (CheckBox)this.findViewById(2131296746);
      // Detached first, so setting the initial state does not fire the listener.
      checkBox.setOnCheckedChangeListener(null);
      checkBox.setChecked(((ApplicationStatus)this.getApplicationContext()).getViewerSettings().isBookMarkSaveChk());
      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton button, boolean checked) {
            if (checked) {
               ContinuationsPurchaseActivity.this.pageState.setBookMarkSaveChk(true);
            } else {
               ContinuationsPurchaseActivity.this.pageState.setBookMarkSaveChk(false);
            }

         }
      });
   }

   public static boolean isCloseRequested() {
      return closeRequested;
   }

   public static void setCloseRequested(boolean requested) {
      closeRequested = requested;
   }

   // Top-left corner of the drawable as scaled to fit inside the view's padding box.
   private void centerImageInView(ImageView view, int[] position) {
      // Sizes come from the layout params rather than the measured view, so renderBookList can
      // call this right after inflating a row; the params must hold pixel sizes. Example: params
      // of 100x120 with padding 10 on each side give an inner box of 80x100 centred at (50, 60). A
      // 40x20 drawable scales by min(2, 5) = 2 to 80x40, which puts its corner at (10, 40).
      int innerWidth = view.getLayoutParams().width - view.getPaddingLeft() - view.getPaddingRight();
      int innerHeight = view.getLayoutParams().height - view.getPaddingTop() - view.getPaddingBottom();
      int centerX = innerWidth / 2 + view.getPaddingLeft();
      int centerY = innerHeight / 2 + view.getPaddingTop();
      int drawableWidth = view.getDrawable().getIntrinsicWidth();
      int drawableHeight = view.getDrawable().getIntrinsicHeight();
      // A drawable with a zero intrinsic dimension keeps scale 0, so the result is the inner
      // centre.
      float scale = 0.0F;
      if (drawableWidth != 0 && drawableHeight != 0) {
         scale = Math.min((float)innerWidth / (float)drawableWidth, (float)innerHeight / (float)drawableHeight);
      }

      drawableHeight = (int)((float)drawableHeight * scale);
      drawableWidth = (int)((float)drawableWidth * scale);
      position[0] = centerX - drawableWidth / 2;
      position[1] = centerY - drawableHeight / 2;
   }

   /**
    * Scans direct children with id 2131296530 for one whose text view 2131296287 holds uuid.
    * renderBookList writes the product uuid into that view. Returns viewId from the first match,
    * or null when no row matches; uuid must be non-null.
    */
   private View findBookRowView(ViewGroup group, String uuid, int viewId) {
      for(int index = 0; index < group.getChildCount(); ++index) {
         View child = group.getChildAt(index);
         if (2131296530 == child.getId()) {
            boolean matches = uuid.equals(((TextView)child.findViewById(2131296287)).getText().toString());
            if (matches) {
               return child.findViewById(viewId);
            }
         }
      }

      return null;
   }

   private void setLayoutVisibility(ViewGroup group, String uuid, int visibility) {
      LinearLayout layout = (LinearLayout)this.findBookRowView(group, uuid, 2131297191);
      if (layout != null) {
         // 8 is View.GONE. Any other visibility replaces the layout's content with the download
         // manager's progress bar for this uuid before showing it; hiding leaves the old children
         // in place.
         if (8 != visibility) {
            layout.removeAllViews();
            layout.addView(BookDownloadManager.getProgressBar(this, uuid), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
         }

         layout.setVisibility(visibility);
      }

   }

   /**
    * Shows or hides the row's progress bar 2131297185 in one list; a uuid with no row is ignored.
    */
   private void setProgressVisibility(ViewGroup group, String uuid, int visibility) {
      ProgressBar progressBar = (ProgressBar)this.findBookRowView(group, uuid, 2131297185);
      if (progressBar != null) {
         progressBar.setVisibility(visibility);
      }

   }

   /**
    * Null or empty text makes the view INVISIBLE, which keeps its space, and leaves its text
    * unchanged.
    */
   private void setTextOrHide(ViewGroup group, int viewId, String text) {
      TextView textView = (TextView)group.findViewById(viewId);
      if (EpubTextUtils.isNullOrEmpty(text)) {
         textView.setVisibility(View.INVISIBLE);
      } else {
         textView.setText(text);
      }

   }

   private void setupHeader() {
      ((TextView)this.findViewById(2131297979)).setTextColor(this.getResources().getColor(2131099870));
      this.findViewById(2131297983).setBackgroundColor(this.getResources().getColor(2131099868));
      ((HeaderView)this.findViewById(2131297324)).setTitle(2131755469);
      ((HeaderView)this.findViewById(2131297324)).setOnRearrangeButtonClickListener(new HeaderView.RearrangeListener() {
         @Override
         public void onRearrangeCancelled() {
         }

         @Override
         public void onRearrangeRequested() {
         }
      });
      this.findViewById(2131296824).setVisibility(View.GONE);
      this.findViewById(2131296768).setVisibility(View.VISIBLE);
      // This exit stops tracking the current download and returns RESULT_OK with currentUri to the
      // caller, with no broadcast.
      this.findViewById(2131297324).findViewById(2131296768).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            BookDownloadManager.clearCurrentDownload();
            Intent intent = new Intent();
            intent.putExtra("currentUri", ContinuationsPurchaseActivity.this.currentUri);
            ContinuationsPurchaseActivity.this.setResult(RESULT_OK, intent);
            ContinuationsPurchaseActivity.this.finish();
         }
      });
      ((HeaderView)this.findViewById(2131297324)).showBookCloseButton();
      ((HeaderView)this.findViewById(2131297324)).setOnBookCloseButtonClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // The close button instead sends the finish broadcast before closing.
            Intent intent = new Intent("PageViewActivityLocalBroadcastReceiver");
            intent.putExtra("currentUri", ContinuationsPurchaseActivity.this.currentUri);
            intent.putExtra("goto_head", ContinuationsPurchaseActivity.this.pageState.isBookMarkSaveChk());
            intent.putExtra("action", "finish");
            LocalBroadcastManager.getInstance(ContinuationsPurchaseActivity.this).sendBroadcast(intent);
            ContinuationsPurchaseActivity.this.finish();
         }
      });
   }

   /**
    * Shows a positive/negative dialog; the positive choice cancels the download of bookInfo's
    * version and reports back to this activity.
    */
   final void confirmPurchase(final BookInfoSource bookInfo) {
      DialogUtils.showPositiveNegative(this, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            BookDownloadManager.cancelWithListener(bookInfo.getVersion(), ProductInfo.ProductType.PRODUCT_NORMAL_BOOK, ContinuationsPurchaseActivity.this);
         }
      });
   }

   /**
    * Sets a row's status label at render time. It is hidden when the product has no download
    * state; otherwise isSelected picks one of two text and colour pairs. updateBuyButton later
    * applies the same pairs to the same view id.
    */
   private void updateStatusLabel(StoreProduct product, ViewGroup group) {
      TextView label = (TextView)group.findViewById(2131296419);
      if (label != null) {
         label.setVisibility(View.VISIBLE);
         BookInfoSource state = product.getDownloadState();
         if (state == null) {
            label.setVisibility(View.GONE);
         } else {
            boolean selected = product.isSelected();
            if (selected) {
               label.setText(2131755569);
               label.setTextColor(this.getResources().getColor(2131099695));
            } else {
               label.setText(2131756478);
               label.setTextColor(this.getResources().getColor(2131099867));
            }
         }
      }

   }

   /**
    * Refreshes that same status view after download events. A product absent from the store always
    * hides it. Otherwise the visibility is applied, and the label is chosen only when that
    * visibility is 0 (VISIBLE). An unavailable book gets the pair updateStatusLabel uses for
    * unselected products, an available one the other pair, and a missing record hides the view.
    */
   private void updateBuyButton(ViewGroup group, String uuid, int visibility) {
      View button = this.findBookRowView(group, uuid, 2131296419);
      if (!this.bookStore.hasEntry(uuid)) {
         if (button != null) {
            button.setVisibility(View.GONE);
         }
      } else if (button != null) {
         button.setVisibility(visibility);
         if (visibility != 0) {
            return;
         }

         TextView label = (TextView)button;
         BookInfoSource bookInfo = this.findBook(uuid);
         if (bookInfo == null) {
            button.setVisibility(View.GONE);
            return;
         }

         if (!bookInfo.isAvailable(this)) {
            label.setText(2131756478);
            label.setTextColor(this.getResources().getColor(2131099867));
         } else {
            label.setText(2131755569);
            label.setTextColor(this.getResources().getColor(2131099695));
         }
      }

   }

   /**
    * getLaunchIntentForPackage returns null for a package without a launcher activity, so such a
    * package counts as not installed.
    */
   public boolean isAppInstalled(String packageName) {
      Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(packageName);
      return launchIntent != null;
   }

   /**
    * Called from the content load listener when the response carries a non-empty errorMessage.
    */
   public void showErrorMessage(String message) {
      View errorView = this.findViewById(2131296428);
      errorView.setVisibility(View.VISIBLE);
      ((TextView)errorView.findViewById(2131296427)).setText(message);
   }

   /**
    * Inflates one row per StoreProduct into container listId and wires it to a
    * BookRowClickListener. A row's look depends on whether bookStore has the product. Absent rows
    * show the price and may show the badge. Stored rows hide the price and show the status label,
    * the badge and download progress.
    */
   public void renderBookList(List products, int listId) {
      ViewGroup list = (LinearLayout)this.findViewById(listId);
      Iterator iterator = products.iterator();
      while (iterator.hasNext()) {
         StoreProduct product = (StoreProduct)iterator.next();
         BookInfoSource itemBook = product.getDownloadState();
         boolean subscribed;
         if (itemBook == null) {
            subscribed = false;
         } else {
            // The skip applies only to products that have a download state.
            if (this.subscriptionFlag && StatusCodes.isServerErrorCode(itemBook.getDescription())) {
               continue;
            }

            // A stored book that reports completed may show the badge in the branch below.
            subscribed = itemBook.isCompleted();
         }

         // A fresh row for each product; nothing is removed, so calling this again for the same
         // list appends more rows.
         final ViewGroup row = (ViewGroup)View.inflate(this, 2131492993, null);
         this.setTextOrHide(row, 2131296314, product.getTitle());
         this.setTextOrHide(row, 2131296272, product.getAuthorsText());
         if (product.isWauri()) {
            row.findViewById(2131296513).setVisibility(View.GONE);
         } else {
            this.setTextOrHide(row, 2131296513, product.getPriceDisplay(this));
         }

         // findBookRowView matches against this text later.
         this.setTextOrHide(row, 2131296287, product.getUuid());
         ImageView cover = (ImageView)row.findViewById(2131296288);
         Rect bounds = new Rect(0, 0, cover.getLayoutParams().width, cover.getLayoutParams().height);
         BookImageCache.loadCached(product.getThumbnailUrl(), cover, this, bounds, false, false);
         list.addView(row);
         if (!this.bookStore.hasEntry(product.getUuid())) {
            // Badge over the cover for products offered through a saved course.
            if ((product.getDeliveryServiceTypes() & 2) != 0 && (new CourseStatusManager()).hasSavedCourse(this)) {
               ImageView badge = (ImageView)row.findViewById(2131296577);
               // The badge's top-left goes 5 px up and left of the drawn cover's corner that
               // centerImageInView computes.
               int[] position = new int[]{0, 0};
               this.centerImageInView(cover, position);
               ((ViewGroup.MarginLayoutParams)badge.getLayoutParams()).setMargins(position[0] - 5, position[1] - 5, 0, 0);
               badge.setVisibility(View.VISIBLE);
            } else {
               row.findViewById(2131296577).setVisibility(View.GONE);
            }

            if (product.isWauri()) {
               row.findViewById(2131296513).setVisibility(View.GONE);
            } else {
               this.setTextOrHide(row, 2131296513, product.getPriceDisplay(this));
            }

            // Absent products have no status label.
            row.findViewById(2131296419).setVisibility(View.GONE);
         } else {
            if (subscribed && (new CourseStatusManager()).hasSavedCourse(this)) {
               ImageView badge = (ImageView)row.findViewById(2131296577);
               int[] position = new int[]{0, 0};
               this.centerImageInView(cover, position);
               ((ViewGroup.MarginLayoutParams)badge.getLayoutParams()).setMargins(position[0] - 5, position[1] - 5, 0, 0);
               badge.setVisibility(View.VISIBLE);
            } else {
               row.findViewById(2131296577).setVisibility(View.GONE);
            }

            row.findViewById(2131296513).setVisibility(View.GONE);
            this.updateStatusLabel(product, row);
            String uuid = product.getUuid();
            ProductInfo.ProductType type = ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
            // An active download rebuilds the progress layout and shows both progress views, while
            // a queued one shows only the progress bar; in both cases the status label is hidden.
            if (BookDownloadManager.isDownloadActive(uuid, type)) {
               ViewGroup progressLayout = (ViewGroup)row.findViewById(2131297191);
               if (progressLayout != null) {
                  progressLayout.setVisibility(View.VISIBLE);
                  progressLayout.removeAllViews();
                  progressLayout.addView(BookDownloadManager.getProgressBar(this, uuid), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
               }

               if (row.findViewById(2131297185) != null) {
                  row.findViewById(2131297185).setVisibility(View.VISIBLE);
               }

               if (row.findViewById(2131296419) != null) {
                  row.findViewById(2131296419).setVisibility(View.GONE);
               }
            } else if (BookDownloadManager.isQueued(product.getUuid(), type)) {
               if (row.findViewById(2131297185) != null) {
                  row.findViewById(2131297185).setVisibility(View.VISIBLE);
               }

               if (row.findViewById(2131296419) != null) {
                  row.findViewById(2131296419).setVisibility(View.GONE);
               }
            }
         }

         row.setOnClickListener(new BookRowClickListener(this, product, listId));
         // Returns true for every event, so the view's own click handling never runs, and the up
         // action calls performClick to reach the BookRowClickListener. Action 0 (down) sets the
         // pressed colour; up and every other action restore the normal one.
         row.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
               int action = event.getAction();
               if (action == 0) {
                  row.setBackgroundColor(ContinuationsPurchaseActivity.this.getResources().getColor(2131099961));
                  return true;
               }

               if (action == 1) {
                  view.performClick();
                  row.setBackgroundColor(ContinuationsPurchaseActivity.this.getResources().getColor(2131099962));
                  return true;
               }

               row.setBackgroundColor(ContinuationsPurchaseActivity.this.getResources().getColor(2131099962));
               return true;
            }
         });
      }

   }

   /**
    * Asks BookMeterSyncTask for a link for the current book. On failure, one of two toasts
    * appears, chosen by network state. On success a confirm dialog opens either the market details
    * page of the package checked by isAppInstalled, when that package has no launcher, or the
    * returned url. These dialogs bypass pendingDialog.
    */
   public void onBookMeterClicked(View view) {
      BookMeterSyncTask task = new BookMeterSyncTask(this.getApplicationContext(), this.currentUuid, new BookMeterSyncTask.ResultCallback() {
         @Override
         public void onFailure() {
            if (NetworkUtils.isNetworkAvailable(ContinuationsPurchaseActivity.this.getApplicationContext())) {
               Toast.makeText(ContinuationsPurchaseActivity.this, 2131755395, Toast.LENGTH_SHORT).show();
            } else {
               Toast.makeText(ContinuationsPurchaseActivity.this, 2131755648, Toast.LENGTH_SHORT).show();
            }

         }

         @Override
         public void onSuccess(final String url) {
            DialogInterface.OnClickListener listener;
            if (!ContinuationsPurchaseActivity.this.isAppInstalled("com.bookmeter.android")) {
               listener = new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     Uri uri = Uri.parse("market://details?id=com.bookmeter.android");
                     Intent intent = new Intent("android.intent.action.VIEW", uri);
                     ContinuationsPurchaseActivity.this.startActivity(intent);
                  }
               };
               ContinuationsPurchaseActivity activity = ContinuationsPurchaseActivity.this;
               activity.buildConfirmDialog(activity, 2131755397, 2131755396, true, listener).show();
            } else {
               listener = new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     Uri uri = Uri.parse(url);
                     Intent intent = new Intent("android.intent.action.VIEW", uri);
                     ContinuationsPurchaseActivity.this.startActivity(intent);
                  }
               };
               ContinuationsPurchaseActivity activity = ContinuationsPurchaseActivity.this;
               activity.buildConfirmDialog(activity, 2131755398, 2131755394, true, listener).show();
            }

         }
      });
      task.execute(new Void[0]);
   }

   /**
    * The listener from setupBookmarkCheckbox writes the toggled value to pageState.
    */
   public void onClickBookMarkSaveRow(View view) {
      CheckBox checkBox = (CheckBox)view.findViewById(2131296746);
      checkBox.setChecked(checkBox.isChecked() ^ true);
   }

   @Override
   public void onDownloadAddList(String uuid) {
      // Only a queued download changes the rows: the progress bar is shown (0) and the status view
      // hidden (8) in both lists.
      if (BookDownloadManager.isQueued(uuid, ProductInfo.ProductType.PRODUCT_NORMAL_BOOK)) {
         ViewGroup mainList = (ViewGroup)this.findViewById(2131296403);
         this.setProgressVisibility(mainList, uuid, 0);
         this.updateBuyButton(mainList, uuid, 8);
         LinearLayout subList = (LinearLayout)this.findViewById(2131296532);
         this.setProgressVisibility(subList, uuid, 0);
         this.updateBuyButton(subList, uuid, 8);
      }

   }

   @Override
   public void onDownloadCancel(String uuid) {
   }

   /**
    * When a cancel finishes for this uuid's normal book, its rows in both lists reset: the
    * progress layout and bar are hidden, and the status view is shown and relabelled. Entries with
    * another product id or type are ignored.
    */
   @Override
   public void onDownloadCancelComplete(String uuid, BookEntry entry) {
      if (entry != null) {
         if (uuid.equals(entry.getProductId())) {
            ProductInfo.ProductType expected = ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
            ProductInfo.ProductType actual = entry.getProductType();
            if (expected == actual) {
               ViewGroup mainList = (ViewGroup)this.findViewById(2131296403);
               this.setLayoutVisibility(mainList, uuid, 8);
               this.setProgressVisibility(mainList, uuid, 8);
               this.updateBuyButton(mainList, uuid, 0);
               LinearLayout subList = (LinearLayout)this.findViewById(2131296532);
               this.setLayoutVisibility(subList, uuid, 8);
               this.setProgressVisibility(subList, uuid, 8);
               this.updateBuyButton(subList, uuid, 0);
            }
         }

      }
   }

   /**
    * Same row reset as onDownloadCancelComplete, run after the base class handles the event.
    */
   @Override
   public void onDownloadComplete(String uuid, BookEntry entry) {
      super.onDownloadComplete(uuid, entry);
      if (entry != null) {
         if (uuid.equals(entry.getProductId())) {
            ProductInfo.ProductType expected = ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
            ProductInfo.ProductType actual = entry.getProductType();
            if (expected == actual) {
               ViewGroup mainList = (ViewGroup)this.findViewById(2131296403);
               this.setLayoutVisibility(mainList, uuid, 8);
               this.setProgressVisibility(mainList, uuid, 8);
               this.updateBuyButton(mainList, uuid, 0);
               LinearLayout subList = (LinearLayout)this.findViewById(2131296532);
               this.setLayoutVisibility(subList, uuid, 8);
               this.setProgressVisibility(subList, uuid, 8);
               this.updateBuyButton(subList, uuid, 0);
            }
         }

      }
   }

   /**
    * Same reset for a failed download, after the base class.
    */
   @Override
   public void onDownloadFailed(String uuid, BookEntry entry) {
      super.onDownloadFailed(uuid, entry);
      if (entry != null) {
         if (uuid.equals(entry.getProductId())) {
            ProductInfo.ProductType expected = ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
            ProductInfo.ProductType actual = entry.getProductType();
            if (expected == actual) {
               ViewGroup mainList = (ViewGroup)this.findViewById(2131296403);
               this.setLayoutVisibility(mainList, uuid, 8);
               this.setProgressVisibility(mainList, uuid, 8);
               this.updateBuyButton(mainList, uuid, 0);
               LinearLayout subList = (LinearLayout)this.findViewById(2131296532);
               this.setLayoutVisibility(subList, uuid, 8);
               this.setProgressVisibility(subList, uuid, 8);
               this.updateBuyButton(subList, uuid, 0);
            }
         }

      }
   }

   /**
    * Same reset for a failure during maintenance, after the base class.
    */
   @Override
   public void onDownloadFailedForMaintenance(String uuid, BookEntry entry) {
      super.onDownloadFailedForMaintenance(uuid, entry);
      if (entry != null) {
         if (uuid.equals(entry.getProductId())) {
            ProductInfo.ProductType expected = ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
            ProductInfo.ProductType actual = entry.getProductType();
            if (expected == actual) {
               ViewGroup mainList = (ViewGroup)this.findViewById(2131296403);
               this.setLayoutVisibility(mainList, uuid, 8);
               this.setProgressVisibility(mainList, uuid, 8);
               this.updateBuyButton(mainList, uuid, 0);
               LinearLayout subList = (LinearLayout)this.findViewById(2131296532);
               this.setLayoutVisibility(subList, uuid, 8);
               this.setProgressVisibility(subList, uuid, 8);
               this.updateBuyButton(subList, uuid, 0);
            }
         }

      }
   }

   /**
    * Only a download that is now active switches both lists' rows to progress: the layout is
    * rebuilt and shown, the bar is shown, and the status view is hidden.
    */
   @Override
   public void onDownloadStart(String uuid) {
      boolean active = BookDownloadManager.isDownloadActive(uuid, ProductInfo.ProductType.PRODUCT_NORMAL_BOOK);
      if (active) {
         ViewGroup mainList = (ViewGroup)this.findViewById(2131296403);
         this.setLayoutVisibility(mainList, uuid, 0);
         this.setProgressVisibility(mainList, uuid, 0);
         this.updateBuyButton(mainList, uuid, 8);
         LinearLayout subList = (LinearLayout)this.findViewById(2131296532);
         this.setLayoutVisibility(subList, uuid, 0);
         this.setProgressVisibility(subList, uuid, 0);
         this.updateBuyButton(subList, uuid, 8);
      }

   }

   /**
    * The book's version is returned to the caller as the uuid.
    */
   @Override
   public void onDownloadCompleteViewReservation(BookInfoSource bookInfo) {
      this.finishWithUuid(bookInfo.getVersion(), 10001);
   }

   /**
    * Returns the store built in onCreate; it is null until onCreate assigns it.
    */
   @Override
   protected BookshelfStore2 createMenuModel() {
      return this.bookStore;
   }

   @Override
   protected void onDataReady() {
   }

   /**
    * The menu list reload is requested on both paths. If the current book now reports completed,
    * the finish broadcast also carries kadoUnsubscribe and this screen closes.
    */
   @Override
   public void onSubscriptionStatusUpdated() {
      super.onSubscriptionStatusUpdated();
      if (this.book != null) {
         if (this.book.isCompleted()) {
            KReaderLog.debug("★PreviousFlipperActivity KadoSubscription book close★");
            MyBookListActivity.requestReload();
            Intent intent = new Intent("PageViewActivityLocalBroadcastReceiver");
            intent.putExtra("currentUri", this.currentUri);
            intent.putExtra("goto_head", this.pageState.isBookMarkSaveChk());
            intent.putExtra("action", "finish");
            intent.putExtra("kadoUnsubscribe", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            this.finish();
            return;
         }
      }

      MyBookListActivity.requestReload();
   }

   @Override
   protected void onStartupComplete() {
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Intent intent = this.getIntent();
      // currentUuid and currentUri name the book; subscriptionFlag, nonDrmFlag and bundleFlag
      // choose what is shown.
      this.currentUuid = intent.getStringExtra("currentUuid");
      this.currentUri = intent.getStringExtra("currentUri");
      this.subscriptionFlag = intent.getBooleanExtra("subscriptionFlag", false);
      this.setContentView(2131492992);
      // pageState must be set before setupBookmarkCheckbox, whose listener writes to it.
      this.pageState = ((ApplicationStatus)this.getApplication()).getViewerSettings();
      this.setupBookmarkCheckbox();
      int layoutMode = LayoutModes.getLayoutMode(this);
      // Layout mode -1 runs BackgroundSyncTask first and starts HoldTerminalTask from its
      // completion; any other mode starts HoldTerminalTask at once.
      if (-1 == layoutMode) {
         BackgroundSyncTask.start(this.getApplicationContext(), new BackgroundSyncTask.SimpleCallback() {
            @Override
            public void onDone() {
               HoldTerminalTask.start(ContinuationsPurchaseActivity.this.getApplicationContext(), new HoldTerminalTask.CompletionListener() {
                  @Override
                  public void onComplete() {
                  }
               });
            }
         });
      } else {
         HoldTerminalTask.start(this, new HoldTerminalTask.CompletionListener() {
            @Override
            public void onComplete() {
            }
         });
      }

      // The store and the current book must exist before the header, the content load and the
      // visibility checks below.
      this.database = DatabaseHelper.getInstance(this.getApplicationContext()).getWritableDatabase();
      this.bookStore = new BookDatabase(this.database);
      this.book = this.bookStore.findBook(this.currentUuid);
      this.setupHeader();
      ContentLoadTask.ContentLoadListener loadListener = new ContentLoadTask.ContentLoadListener() {
         @Override
         public void onLoadFinished(HashMap response, List relatedList) {
            // The wait dialog from onLoadStart closes first, whatever the response.
            if (ContinuationsPurchaseActivity.this.loadingDialog != null) {
               ContinuationsPurchaseActivity.this.loadingDialog.dismiss();
            }

            if (response != null && !response.isEmpty()) {
               // An errorMessage key takes priority over result even when its text is empty, and
               // empty text shows nothing; the related list below is rendered either way.
               if (response.containsKey("errorMessage")) {
                  if (!EpubTextUtils.isNullOrEmpty((String)response.get("errorMessage"))) {
                     ContinuationsPurchaseActivity.this.showErrorMessage((String)response.get("errorMessage"));
                  }
               } else if (response.containsKey("result") && response.get("result") != null) {
                  // A result list with no items renders nothing.
                  List results = (List)response.get("result");
                  if (results.size() > 0) {
                     ContinuationsPurchaseActivity.this.renderBookList(results, 2131296403);
                  }
               }
            }

            if (relatedList != null && relatedList.size() > 0) {
               ContinuationsPurchaseActivity.this.renderBookList(relatedList, 2131296532);
            }

         }

         @Override
         public void onLoadStart() {
            // Kept in loadingDialog so that onLoadFinished can dismiss it.
            ContinuationsPurchaseActivity.this.loadingDialog = new WaitDialog(ContinuationsPurchaseActivity.this);
            ContinuationsPurchaseActivity.this.loadingDialog.show();
         }
      };
      // Unless nonDrmFlag is set, a current book whose description is a server error code swaps
      // section 2131296517 for 2131296516, which also decides the rating bar below.
      if (!intent.getBooleanExtra("nonDrmFlag", false) && StatusCodes.isServerErrorCode(this.bookStore.findBook(this.currentUuid).getDescription())) {
         this.findViewById(2131296517).setVisibility(View.GONE);
         this.findViewById(2131296516).setVisibility(View.VISIBLE);
      }

      // bundleFlag hides several sections, shows 2131296564, and skips the content load and all
      // rating setup, leaving ratingStore and ratingBar null.
      if (intent.getBooleanExtra("bundleFlag", false)) {
         this.findViewById(2131296402).setVisibility(View.GONE);
         this.findViewById(2131296531).setVisibility(View.GONE);
         this.findViewById(2131296517).setVisibility(View.GONE);
         this.findViewById(2131296564).setVisibility(View.VISIBLE);
         this.findViewById(2131296312).setVisibility(View.GONE);
      } else {
         // View 2131296312 stays visible only in builds where isBwBuild is true.
         if (!BuildVariant.isBwBuild()) {
            this.findViewById(2131296312).setVisibility(View.GONE);
         }

         (new ContentLoadTask(this, this.currentUuid, this.bookStore, loadListener)).execute(new Void[0]);
         this.ratingStore = new RatingDao(this.database);
         this.ratingBar = (CustomRatingBar)this.findViewById(2131297666);
         // Bar 2131297667 is used while section 2131296517 is visible, 2131297666 otherwise.
         if (this.findViewById(2131296517).getVisibility() == View.VISIBLE) {
            this.ratingBar = (CustomRatingBar)this.findViewById(2131297667);
         }

         int rating = this.ratingStore.getRating(this.currentUuid);
         // A negative stored rating leaves the bar at its default.
         if (rating >= 0) {
            this.ratingBar.setRating((float)rating);
         }

         this.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float value, boolean fromUser) {
               // CustomRatingBar reports taps with fromUser false, so a change is told apart from a
               // refresh that only shows the stored rating, or none (0).
               if ((int)value == Math.max(0, ContinuationsPurchaseActivity.this.ratingStore.getRating(ContinuationsPurchaseActivity.this.currentUuid))) {
                  return;
               }

               // The first rating inserts a row and later ones update it; both are sent with
               // RatingRegisterTask.
               if (!ContinuationsPurchaseActivity.this.ratingStore.hasRating(ContinuationsPurchaseActivity.this.currentUuid)) {
                  ContinuationsPurchaseActivity.this.ratingStore.insertRating(ContinuationsPurchaseActivity.this.currentUuid, (int)value);
                  RatingRegisterTask.register(ContinuationsPurchaseActivity.this, ContinuationsPurchaseActivity.this.currentUuid, (int)value);
               } else {
                  ContinuationsPurchaseActivity.this.ratingStore.updateRating(ContinuationsPurchaseActivity.this.currentUuid, (int)value);
                  RatingRegisterTask.register(ContinuationsPurchaseActivity.this, ContinuationsPurchaseActivity.this.currentUuid, (int)value);
               }
            }
         });
         // After a server refresh the bar takes the stored rating, which then equals the store, so
         // the change listener returns early.
         RatingUpdateTask2.start(this, this.currentUuid, new RatingUpdateTask2.Callback() {
            @Override
            public void onError(ApiResultCode code) {
            }

            @Override
            public void onSuccess() {
               ContinuationsPurchaseActivity.this.ratingBar.setRating((float)ContinuationsPurchaseActivity.this.ratingStore.getRating(ContinuationsPurchaseActivity.this.currentUuid));
            }
         });
      }

      // Runs after the bundle branch, so nonDrmFlag or a new current book hides 2131296564 even
      // when bundleFlag showed it.
      if (intent.getBooleanExtra("nonDrmFlag", false)) {
         this.findViewById(2131296564).setVisibility(View.GONE);
      } else if (this.bookStore.findBook(this.currentUuid).isNew()) {
         this.findViewById(2131296564).setVisibility(View.GONE);
      }

   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   @Override
   protected void onPause() {
      super.onPause();
      if (closeRequested) {
         closeRequested = false;
      }

      // Pairs with registerReceiver in onResume.
      this.unregisterReceiver(this.pageViewReceiver);
      // Leaving without finishing while the current book is not completed runs the first
      // PageViewActivity callback and flags onResume to run the second.
      if (!this.isFinishing()) {
         if (this.book != null) {
            if (!this.book.isCompleted()) {
               PageViewActivity.CallbackHolder.dispatchFirst();
               this.pendingReset = true;
            }

         }
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
      IntentFilter filter = new IntentFilter(DownloadActionReceiver.ACTION_GALNOREX);
      // Not exported, so only this app's broadcasts reach the receiver.
      registerReceiver(this.pageViewReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
      // Completes the pair started in onPause.
      if (this.pendingReset) {
         PageViewActivity.CallbackHolder.dispatchSecond();
         this.pendingReset = false;
      }

   }

   /**
    * Shares the current book. A new book shares an empty url with rating 0. Otherwise the url is
    * string resource 2131756211 formatted with the uuid, and the stored rating is added unless
    * subscriptionFlag is set. A non-empty affiliate code is then appended: url U with code A
    * becomes U?acode=A.
    */
   public void onSNSCooperationClicked(View view) {
      String shareTitle = this.bookStore.findBook(this.currentUuid).getShareTitle(this);
      boolean isNew = this.bookStore.findBook(this.currentUuid).isNew();
      int rating = 0;
      String shareUrl;
      if (isNew) {
         shareUrl = "";
         ShareHelper.execShare(this, this.currentUuid, shareUrl, shareTitle, rating, null, null, null);
         return;
      }

      shareUrl = this.getString(2131756211, this.currentUuid);
      if (!this.subscriptionFlag) {
         rating = this.ratingStore.getRating(this.currentUuid);
      }

      String acode = AppPreferences.getAffiliateCode(this);
      if (EpubTextUtils.isNullOrEmpty(acode)) {
         ShareHelper.execShare(this, this.currentUuid, shareUrl, shareTitle, rating, null, null, null);
         return;
      }

      shareUrl = shareUrl + "?acode=" + acode;
      ShareHelper.execShare(this, this.currentUuid, shareUrl, shareTitle, rating, null, null, null);
   }

   @Override
   protected void onStart() {
      super.onStart();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // Clears the saved uncaught-exception uri each time the activity stops.
      AppPreferences.clearUncaughtExceptionUri(this);
   }

   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      // Logged at error level; gaining focus resets closeRequested.
      KReaderLog.error("onWindowFocusChanged : " + hasFocus);
      if (hasFocus) {
         closeRequested = false;
      }

   }
}
