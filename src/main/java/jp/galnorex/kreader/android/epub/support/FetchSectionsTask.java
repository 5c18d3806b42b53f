/*
 * Downloads the section JSON off the calling thread for one onLoadChildren call, then hands
 * control to ParseSectionsTask on the Handler's thread. It reuses the copy cached in the service
 * when there is one.
 */
package jp.galnorex.kreader.android.epub.support;

import jp.galnorex.kreader.android.epub.R;

import android.os.Handler;

import androidx.media.MediaBrowserServiceCompat;

class FetchSectionsTask implements Runnable {
    final BooksMediaBrowserService service;
    final Handler handler;
    final String parentId;
    final MediaBrowserServiceCompat.Result result;

    FetchSectionsTask(BooksMediaBrowserService service, Handler handler, String parentId, MediaBrowserServiceCompat.Result result) {
        this.service = service;
        this.handler = handler;
        this.parentId = parentId;
        this.result = result;
    }

    @Override
    public void run() {
        String url = null;
        // Downloads only while sectionData is null or empty, so an empty response is tried again
        // on the next load; a TH build takes the Thai file first, then a Japanese locale takes the
        // Japanese file, and any other setup takes the English file.
        if (EpubTextUtils.isNullOrEmpty(service.sectionData)) {
            String baseUrl = service.getString(R.string.media_browser_base_url);
            if (BuildVariant.isThBuild()) {
                url = baseUrl + "/entertainmentspace_th.json";
            } else if (LocaleUtils.isJapanese()) {
                url = baseUrl + "/mediahome_books_jp.json";
            } else {
                url = baseUrl + "/mediahome_books_en.json";
            }
            service.sectionData = HttpHelper.request(url, "GET", null);
        }

        // Posting rather than parsing here runs the parse and sendResult on the Handler's thread.
        handler.post(new ParseSectionsTask(this));
    }
}
