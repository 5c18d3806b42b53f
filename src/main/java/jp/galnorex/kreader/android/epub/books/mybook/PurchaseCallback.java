/*
 * Handles the outcome of the purchase check started by PurchaseStarter. A grant is only reported
 * to PurchaseUtils. A denial is reported too and is then followed by a storage check: without
 * storage a toast is shown and the flow stops. With storage, a bookId containing a comma opens the
 * selected book directly, and any other id starts a refresh.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;

import java.util.HashMap;

import jp.galnorex.kreader.android.R;
import permissions.PermissionChecker;
import permissions.PermissionChecker.PermissionCallback;
import permissions.PermissionChecker.PermissionType;
import permissions.PurchaseUtils;

class PurchaseCallback implements PermissionCallback {
        
        final PurchaseStarter starter;
        
        PurchaseCallback(PurchaseStarter starter) {
            this.starter = starter;
        }
        
        @Override
        public void onPurchaseGranted(HashMap permissions) {
            
            PurchaseUtils.onPurchaseGranted(starter.activity.hostActivity, permissions);
        }
        
        @Override
        public void onPurchaseDenied(HashMap permissions) {
            
            PurchaseUtils.onPurchaseDenied(starter.activity.hostActivity, permissions);
            
            // A new PermissionChecker reads the STORAGE entry from the same map that was passed to
            // the denial callback.
            boolean allowed = new PermissionChecker().isGranted(permissions, PermissionType.STORAGE);
            
            if (!allowed) {
                Toast.makeText(starter.activity.hostActivity, R.string.permission_storage_denied_message, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            
            // A comma anywhere in bookId, such as "12,34", skips the refresh entirely.
            if (starter.bookId.contains(",")) {
                starter.activity.openSelectedBook();
                return;
            }
            
            // The refresh uses the activity's shared handler and true. A denial from it comes back
            // through RefreshListener to openSelectedBook.
            PurchaseUtils.refresh(starter.activity.hostActivity,
                starter.bookId,
                starter.activity.handler,
                true,
                new RefreshListener(this));
        }
    }
