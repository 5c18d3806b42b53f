/*
 * Click handler for the removal confirmation built by ItemCheckCallback. It removes the full book
 * list captured when the dialog was created.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;

import java.util.List;

class ConfirmClickListener implements DialogInterface.OnClickListener {
                
                final ItemCheckCallback itemCallback;
                
                final List books;
                
                ConfirmClickListener(ItemCheckCallback itemCallback, List books) {
                    this.itemCallback = itemCallback;
                    this.books = books;
                }
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is ignored, so every button that uses this listener removes all the
                    // captured books.
                    itemCallback.opener.menu.activity.removeBooks(books);
                }
            }
