/*
 * Two server-side actions, CHANGE and DELETE, with private codes 0 and 1.
 */
package app.bookshelf.ui;

public enum ServerAction {
    CHANGE(0),      // 更新
    DELETE(1);      // 削除

    private int value;

    private ServerAction(int value) {
        this.value = value;
    }
}
