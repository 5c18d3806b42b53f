/*
 * Runs when the user accepts the download confirmation. If a login session exists, a BookOpener
 * opens the book with it, passing false. finishLogin is then always called, and when the user is
 * not logged in the book is also opened in DEFAULT mode first.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookOpener;
import jp.galnorex.kreader.android.epub.support.LoginSession;
import jp.galnorex.kreader.android.epub.support.NetworkUtils.ConfirmCallback;
import tasks.BookOpenTask.BookOpenMode;

class OpenFlowCallback implements ConfirmCallback {
        
        final OpenPermissionCheck permissionCheck;
        
        OpenFlowCallback(OpenPermissionCheck permissionCheck) {
            this.permissionCheck = permissionCheck;
        }
        
        @Override
        public void onGranted() {
            
            LoginSession session = AppPreferences.getLoginSession(permissionCheck.activity.hostActivity);
            
            // With a null session no BookOpener is created, but the login check below still runs.
            if (session != null) {
                new BookOpener(permissionCheck.activity.hostActivity).open(permissionCheck.activity.hostActivity,
                    permissionCheck.activity.itemDao,
                    permissionCheck.book,
                    session,
                    false);
            }
            
            // Both branches call finishLogin. Only the not-logged-in branch calls openBookInMode
            // first, so with a session and no login, both open paths run.
            boolean loggedIn = AppPreferences.isLoggedIn(permissionCheck.activity.hostActivity);
            if (loggedIn) {
                AppPreferences.finishLogin(permissionCheck.activity.hostActivity);
            } else {
                permissionCheck.activity.openBookInMode(permissionCheck.book, BookOpenMode.DEFAULT);
                AppPreferences.finishLogin(permissionCheck.activity.hostActivity);
            }
        }
    }
