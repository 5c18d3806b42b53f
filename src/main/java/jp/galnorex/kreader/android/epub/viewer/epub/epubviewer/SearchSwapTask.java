/*
 * A selection action button that, when tapped, opens a search URL built from
 * UrlBuilder.getSpecialSearchUrl and the selection's search word. A blank word shows an alert
 * instead. Both paths resume the page view's paused animation and set the selection state back to
 * SELECT_RANGE.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.sync.UrlBuilder;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;

import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

class SearchSwapTask extends PageViewActivity.SelectionView.ActionButton
{
    final PageViewActivity.SelectionView selection;

    SearchSwapTask(PageViewActivity.SelectionView selection, Context context, String query)
    {
        // ActionButton is an inner class of SelectionView, so its constructor runs with the given
        // selection as the enclosing instance.
        selection.super(context, query);
        this.selection = selection;
    }

    @Override
    void onTap()
    {
        String query = this.selection.getTextViewSearchWord();
        if (query != null)
        {
            // The word is trimmed before the blank check, so a word made only of whitespace counts
            // as blank.
            query = EpubTextUtils.trimWhitespace(query);
        }

        boolean blank = EpubTextUtils.isNullOrEmpty(query);
        if (blank)
        {
            // The alert's button has no listener, so it only closes the dialog, and no URL is
            // opened.
            new AlertDialog.Builder(
                    new ContextThemeWrapper(this.selection.activity, 2131820813))
                    .setMessage(2131756322)
                    .setPositiveButton(2131756185, null)
                    .show();

            // The early return repeats the closing steps, so the animation and the state recover
            // on the blank path too.
            this.selection.activity.pageView.resumePausedAnimation();
            this.selection.state = PageViewActivity.SearchState.SELECT_RANGE;
            return;
        }

        // the search word is cut to at most 30 characters
        if (query.length() > 30)
        {
            // Example: a 45-character word keeps only its first 30 characters.
            query = query.substring(0, 30);
        }

        String baseUrl = UrlBuilder.getSpecialSearchUrl(this.selection.activity);
        // The word is URL-encoded by the selection and appended directly to the base URL.
        String url = baseUrl + this.selection.urlEncode(query);
        this.selection.openUrl(url);

        this.selection.activity.pageView.resumePausedAnimation();
        this.selection.state = PageViewActivity.SearchState.SELECT_RANGE;
    }
}
