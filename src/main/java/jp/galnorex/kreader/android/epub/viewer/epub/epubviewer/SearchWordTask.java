/*
 * A selection action button that, when tapped, opens a search URL built from
 * UrlBuilder.getSearchPageUrl and the selection's search word. It follows the same steps as
 * SearchSwapTask: trim the word, reject a blank word with an alert, cut the word to 30 characters,
 * open the URL, then resume the paused animation and set the state back to SELECT_RANGE.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.sync.UrlBuilder;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;

import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

class SearchWordTask extends PageViewActivity.SelectionView.ActionButton
{
    final PageViewActivity.SelectionView selection;

    SearchWordTask(PageViewActivity.SelectionView selection, Context context, String query)
    {
        // Qualified super call: ActionButton is an inner class of SelectionView and needs this
        // enclosing instance.
        selection.super(context, query);
        this.selection = selection;
    }

    @Override
    void onTap()
    {
        // The word is read from the selection's text view at tap time, not from the query passed
        // to the constructor.
        String query = this.selection.getTextViewSearchWord();
        if (query != null)
        {
            // Trimming happens before the blank check, so a word made only of whitespace shows the
            // alert.
            query = EpubTextUtils.trimWhitespace(query);
        }

        boolean blank = EpubTextUtils.isNullOrEmpty(query);
        if (blank)
        {
            // The alert's button has no listener, so tapping it only closes the dialog, and no
            // search is opened.
            new AlertDialog.Builder(
                    new ContextThemeWrapper(this.selection.activity, 2131820813))
                    .setMessage(2131756322)
                    .setPositiveButton(2131756185, null)
                    .show();

            // The blank path also resumes the animation and resets the state, so the view does not
            // stay paused after the alert.
            this.selection.activity.pageView.resumePausedAnimation();
            this.selection.state = PageViewActivity.SearchState.SELECT_RANGE;
            return;
        }

        // the search word is cut to at most 30 characters
        if (query.length() > 30)
        {
            // Example: a word of 50 characters becomes its first 30 before it is encoded.
            query = query.substring(0, 30);
        }

        String baseUrl = UrlBuilder.getSearchPageUrl(this.selection.activity);
        // Only the trimmed, shortened word is encoded, and it is appended as-is to the base URL.
        String url = baseUrl + this.selection.urlEncode(query);
        this.selection.openUrl(url);

        // Done after openUrl so the page view continues and the selection goes back to choosing a
        // range.
        this.selection.activity.pageView.resumePausedAnimation();
        this.selection.state = PageViewActivity.SearchState.SELECT_RANGE;
    }
}
