/*
 * Two constants telling apart a bookshelf detail screen and a book list.
 */
package app.dialog;

public enum ScreenClass {
   CLASS_BOOKSHELF_DETAIL,
   CLASS_BOOK_LIST
}
