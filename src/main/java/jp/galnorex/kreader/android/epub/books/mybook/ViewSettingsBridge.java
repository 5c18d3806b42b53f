/*
 * Forwards view setting changes to the owner: the paging flag goes to applyPaging and a text
 * option goes to applyTextSetting.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.widget.ViewSettings;

class ViewSettingsBridge implements ViewSettings.ViewSettingsListener {
    final MyBookListActivity owner;

    ViewSettingsBridge(MyBookListActivity activity) {
        this.owner = activity;
    }

    @Override // jp.galnorex.kreader.android.epub.widget.ViewSettings.ViewSettingsListener
    public void onSettingsChanged(boolean paging, boolean zoneTap) {
        // zoneTap is received but not passed on.
        this.owner.applyPaging(paging);
    }

    @Override // jp.galnorex.kreader.android.epub.widget.ViewSettings.ViewSettingsListener
    public void onTextSettingChanged(TextOption textOption) {
        this.owner.applyTextSetting(textOption);
    }
}
