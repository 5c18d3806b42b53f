/*
 * Chooses where pending books are stored after the network confirm dialog. The positive answer
 * reuses a saved storage flag when the ask-again preference is off: it shows a wait dialog and
 * calls processPendingBooks. Otherwise it builds a storage dialog with a don't-ask-again checkbox,
 * whose answers lead to migrateStorage or keepStorage. Those may save flag 1 or 0 and then run a
 * BookListVersionUpTask that hands a toast callback back to this handler. The negative answer
 * registers every pending book id with SubscriptionUtil and refreshes the list on each reply.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;

import app.dialog.WaitDialog;
import app.subscription.SubscriptionUtil;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.SdCardUtil;

class StorageDialogHandler implements NetworkUtils.DualActionCallback {
    final MyBookListActivity listActivity;

    StorageDialogHandler( MyBookListActivity activity) {
        this.listActivity = activity;
    }

    public static void onSkipMigrationClick(StorageDialogHandler listener, SharedPreferences prefs, CheckBox checkBox, DialogInterface dialog, int which) {
        listener.migrateStorage(prefs, checkBox, dialog, which);
    }

    public static void onStorageChosen(StorageDialogHandler listener, FontStorageType storage, Toast toast) {
        listener.applyStorageChoice(storage, toast);
    }

    public static void onSystemStorageChosen(StorageDialogHandler listener, Toast toast) {
        listener.useSystemStorage(toast);
    }

    public static void onSkipMigrationConfirmed(StorageDialogHandler listener, CheckBox checkBox, DialogInterface dialog, int which) {
        listener.keepStorage(checkBox, dialog, which);
    }

    /**
     * Shows the wait dialog that onPositive created, so onPositive must have run first, and then
     * processes pending books with the given storage.
     */
    private void applyStorageChoice(FontStorageType storage, Toast toast) {
        this.listActivity.progressDialog2.show();
        this.listActivity.processPendingBooks(storage);
    }
    
	private void migrateStorage(SharedPreferences prefs, CheckBox checkBox, DialogInterface dialog, int which) {
		// Starts from internal storage and switches to custom storage only when SdCardUtil finds
		// the saved filePath usable; a missing filePath reads as the empty string.
		FontStorageType storage = FontStorageType.INTERNAL_STORAGE;
		String str = prefs.getString("filePath", "");
		boolean available = SdCardUtil.isCustomStorageUsable(str, listActivity.hostActivity);
		if (available) {
			storage = FontStorageType.CUSTOM_STORAGE;
		}
		// A ticked checkbox hides the dialog from now on and saves flag 1. A later onPositive maps
		// that flag to custom or internal storage with the same filePath test.
		if (checkBox.isChecked()) {
			AppPreferences.setBookDownloadDialogVisible(listActivity.hostActivity, false);
			AppPreferences.setBookDownloadStorage(listActivity.hostActivity, 1);
		}
		// The storage worked out above travels with OwnerToastCallback, so the task's callback can
		// continue with it.
		BookListVersionUpTask task = new BookListVersionUpTask(listActivity.itemDao, null, listActivity.hostActivity, new OwnerToastCallback(this, storage), false, true);
		task.executeSerially(new Void[0]);
	}

    /**
     * Same steps as applyStorageChoice, but with storage fixed to SYSTEM_STORAGE.
     */
    private void useSystemStorage(Toast toast) {
        this.listActivity.progressDialog2.show();
        this.listActivity.processPendingBooks(FontStorageType.SYSTEM_STORAGE);
    }

    private void keepStorage(CheckBox checkBox, DialogInterface dialog, int which) {
        // Single-pass loop: a ticked checkbox saves flag 0, which a later onPositive maps to
        // SYSTEM_STORAGE; the task below runs either way.
        do {
            if (checkBox.isChecked()) {
                AppPreferences.setBookDownloadDialogVisible(this.listActivity.hostActivity, false);
                AppPreferences.setBookDownloadStorage(this.listActivity.hostActivity, 0);
                break;
            }
            break;
        } while (true);
        // Unlike migrateStorage, no storage is carried here; OwnerErrorToastCallback gets only
        // this handler.
        BookListVersionUpTask task = new BookListVersionUpTask(this.listActivity.itemDao, null,
                this.listActivity.hostActivity, new OwnerErrorToastCallback(this), false, true);
        task.executeSerially(new Void[0]);
    }

    @Override
    public void onPositive() {
        // Outer single-pass loop; both paths inside it end in return.
        do {
            FontStorageType storage;
            MyBookListActivity activity;
            activity = this.listActivity;
            // Each positive answer stores a new non-cancelable WaitDialog on the activity, and the
            // storage helpers above show that instance.
            activity.progressDialog2 = new WaitDialog(this.listActivity);
            this.listActivity.progressDialog2.setCancelable(false);
            String fileName = this.listActivity.getPackageName();
            // Preferences file named after the package; the custom filePath is read from it below.
            SharedPreferences prefs = this.listActivity.getApplicationContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
            // A flag of -1 means no choice has been saved; 0 and every other value are mapped in
            // the switch.
            int storageFlag = AppPreferences.getBookDownloadStorage(this.listActivity);
            
            // Without a saved choice, or while the dialog is still wanted, ask the user
            do {
            	// Inner single-pass loop: a break falls through to building the dialog. Only a
            	// saved flag with the dialog hidden reaches the switch and returns.
            	if (-1 == storageFlag) {
            		break;
                } else if (AppPreferences.isBookDownloadDialogVisible(this.listActivity)) {
                	break;
                }

                // Example: flag 0 gives SYSTEM_STORAGE; flag 1 gives CUSTOM_STORAGE when filePath
                // is usable and INTERNAL_STORAGE when it is not.
                switch (storageFlag) {
                    case 0: {
                        storage = FontStorageType.SYSTEM_STORAGE;
                        break;
                    }
                    default: {
                    	String filePath = prefs.getString("filePath", "");
                    	if (SdCardUtil.isCustomStorageUsable(filePath, this.listActivity.hostActivity)) {
                    		storage = FontStorageType.CUSTOM_STORAGE;
                    	} else {
                    		storage = FontStorageType.INTERNAL_STORAGE;
                    	}
                        break;
                    }
                }
                
                this.listActivity.progressDialog2.show();
                this.listActivity.processPendingBooks(storage);
                return;
            } while (true);

            LayoutInflater inflater = (LayoutInflater)this.listActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(2131493038, null);
            CheckBox check = (CheckBox)view.findViewById(2131297152);
            TextView text = (TextView)view.findViewById(2131297153);
            text.setText(2131755620);
            boolean dialogVisible;
            dialogVisible = AppPreferences.isBookDownloadDialogVisible(this.listActivity);
            // The checkbox starts ticked only when the preference already hides the dialog, which
            // here can only happen with no saved flag.
            check.setChecked(!dialogVisible);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.listActivity);
            builder.setTitle(2131755621);
            builder.setMessage(2131755619);
            builder.setView(view);

            // Only the negative button's label depends on whether the custom filePath is usable;
            // it gets the same listener either way.
            int index = 2131755669;
            boolean storageAvailable = SdCardUtil.isCustomStorageUsable(prefs.getString("filePath", ""), this.listActivity);
            
            if (!storageAvailable){
                index = 2131755987;
            }
            
            builder.setNegativeButton(index, new PrefCheckDialogListener(this, prefs, check));
            builder.setPositiveButton(2131756440, new CheckDialogListener(this, check));
            // Not cancelable, so the user has to answer with one of the buttons.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
            
            // getButton is called after show(), when the dialog's buttons exist.
            String externalPath = FileUtil.getExternalFilesPath(this.listActivity);

            // Without an external files path the negative button is disabled, which leaves the
            // positive button as the only choice.
            if (EpubTextUtils.isNullOrEmpty(externalPath)) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
            }
            
            return;
        } while (true);        
    }

    @Override
    public void onNegative() {
        // Walks pendingBookIds until the iterator runs out, so an empty collection returns at
        // once. Each id gets its own addEntry call with a RefreshCallback, so the list may refresh
        // once per reply.
        Iterator<String> it = this.listActivity.pendingBookIds.iterator();
        do {
            if (!it.hasNext()) {
                return;
            }
            String bookId = it.next();
            SubscriptionUtil.addEntry(this.listActivity.hostActivity, bookId, false, this.listActivity.handler2,  new RefreshCallback(this));
        } while (true);
    }
}
