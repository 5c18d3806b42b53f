/*
 * Provides the reader's top bar: it inflates its layout on construction and wires each button to
 * an action on the hosting PageViewActivity, which it reaches by casting its own context. The
 * activity drives the bar back through the public setters, which switch icons between VISIBLE and
 * GONE and rewrite the page label from the activity's page index and the page view's total count.
 * The page-number buttons open a jump dialog that fetches the current page URI asynchronously,
 * asks for a number, moves the page view there and hands the earlier URI to the activity as its
 * pending URL.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import jp.galnorex.kreader.android.epub.R;
import app.reader.view.ResultConsumer;
import com.talbeza.bookreader.BookPageView;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

public class EpubViewerHeaderMenu extends LinearLayout {

    public EpubViewerHeaderMenu(android.content.Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.view_epub_viewer_header_menu, this);
        setupClickListeners();
    }

    /**
     * Nothing is shown until the page view returns the current page URI, and a null URI ends the
     * flow silently. The URI string is captured before the jump so it can be handed to the
     * activity afterwards.
     */
    private void showPageJumpDialog() {
        PageViewActivity activity = getActivity();
        BookPageView bookPageView = activity.getBookPageView();
        bookPageView.requestCurrentPageUri(new ResultConsumer<Uri>() {
            @Override
            public void accept(Uri uri) {
                if (uri != null) {
                    final String uriText = uri.toString();
                    PageViewActivity activity = getActivity();
                    BookPageView bookPageView = activity.getBookPageView();
                    final boolean INITIALIZED_URI = bookPageView.isPageCountUnknown();
                    final EditText input = new EditText(getActivity());
                    input.setSingleLine();
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);

                    // The range hint, from 1 to the total page count, is set only when the page
                    // count is known.
                    if (!INITIALIZED_URI) {
                        input.setHint(getActivity().getString(R.string.page_number_hint, String.valueOf(1), getActivity().getBookPageView().getTotalPageCount()));
                    }
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.page_number);
                    builder.setNegativeButton(R.string.common_cancel, null);
                    builder.setPositiveButton(R.string.common_done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty entry closes the dialog without action. The number-only
                            // keyboard still allows text too large for an int, such as
                            // 99999999999, which makes parseInt throw and shows the error dialog
                            // instead.
                            String pageText = input.getText().toString();
                            boolean isEmpty = EpubTextUtils.isNullOrEmpty(pageText);


                            if (isEmpty) {
                                return;
                            }
                            int page;

                            try {
                                page = Integer.parseInt(pageText);
                            } catch (NumberFormatException e) {
                                getActivity().showErrorDialog();
                                return;
                            }
                            BookPageView bookPageView = getActivity().getBookPageView();
                            // The jump is asynchronous. The callback records the pre-jump URI as
                            // the pending URL whenever that string is non-empty, whether or not
                            // the move succeeded, and shows the error dialog only when the result
                            // is false.
                            bookPageView.moveToPage(page, new ResultConsumer<Boolean>() {
                                @Override
                                public void accept(Boolean aBoolean) {

                                    if (!EpubTextUtils.isNullOrEmpty(uriText)) {
                                        getActivity().setPendingUrl(uriText);
                                    }

                                    if (aBoolean) {
                                        return;
                                    }
                                    getActivity().showErrorDialog();
                                }
                            });
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    // The input is attached as the dialog's view after create(), and
                    // setCanceledOnTouchOutside lets a tap outside dismiss the dialog the same way
                    // Cancel does.
                    dialog.setView(input);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    // When the field gains focus, the dialog window is asked to keep the soft
                    // keyboard visible; losing focus changes nothing.
                    input.setOnFocusChangeListener(new OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus) {
                                return;
                            }
                            if (hasFocus) {
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        }
                    });
                }
            }
        });
    }

    private void setupClickListeners() {
        // The two bookmark buttons share one action, as do the two page-number buttons; which
        // button of each pair is visible is set by the setters below.
        findViewById(R.id.epub_viewer_header_menu_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        findViewById(R.id.epub_viewer_header_menu_bookmark).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().openUrl();
            }
        });
        findViewById(R.id.epub_viewer_header_menu_bookmark_fill).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().openUrl();
            }
        });
        findViewById(R.id.epub_viewer_header_menu_remove_sticky_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().removeStickyButtonState();
            }
        });
        findViewById(R.id.epub_viewer_header_menu_direct).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPageJumpDialog();
            }
        });
        findViewById(R.id.epub_viewer_header_menu_direct_current_page).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPageJumpDialog();
            }
        });
        findViewById(R.id.epub_viewer_header_menu_search).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().reloadPageView();
            }
        });
        findViewById(R.id.epub_viewer_header_menu_sns_cooperate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().shareImage();
            }
        });
    }

    /**
     * Works only when the view was inflated with a PageViewActivity as its context; any other
     * context makes this cast throw ClassCastException.
     */
    private PageViewActivity getActivity() {
        return (PageViewActivity) getContext();
    }

    /**
     * Hides the filled and outline bookmark icons and the remove-sticky button together; nothing
     * here shows them again, so a later setter call is needed for that.
     */
    public void hideMenuIcons() {
        findViewById(R.id.epub_viewer_header_menu_bookmark_fill).setVisibility(GONE);
        findViewById(R.id.epub_viewer_header_menu_bookmark).setVisibility(GONE);
        findViewById(R.id.epub_viewer_header_menu_remove_sticky_button).setVisibility(GONE);
    }

    /**
     * Writes the same label as setBookPageNo, but passes the activity's page index and the total
     * count to the format as they are, without converting them to strings.
     */
    public void updatePageLabel() {
        TextView pageLabel = (TextView) findViewById(R.id.epub_viewer_header_menu_page_no);
        pageLabel.setText(getActivity().getString(R.string.page_number_label, getActivity().getPageIndex(), getActivity().getBookPageView().getTotalPageCount()));
    }

    /**
     * true shows only the filled icon and hides the outline icon and the remove-sticky button;
     * false hides just the filled icon and leaves the other two as they were.
     */
    public void setBookMarkIconFillVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.epub_viewer_header_menu_bookmark_fill).setVisibility(VISIBLE);
            findViewById(R.id.epub_viewer_header_menu_bookmark).setVisibility(GONE);
            findViewById(R.id.epub_viewer_header_menu_remove_sticky_button).setVisibility(GONE);
        } else {
            findViewById(R.id.epub_viewer_header_menu_bookmark_fill).setVisibility(GONE);
        }
    }

    /**
     * Exactly one of the outline icon and the remove-sticky button ends up visible: true shows the
     * remove-sticky button, false shows the outline icon.
     */
    public void setBookMarkIconVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.epub_viewer_header_menu_bookmark).setVisibility(GONE);
            findViewById(R.id.epub_viewer_header_menu_remove_sticky_button).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.epub_viewer_header_menu_bookmark).setVisibility(VISIBLE);
            findViewById(R.id.epub_viewer_header_menu_remove_sticky_button).setVisibility(GONE);
        }
    }

    public void setBookPageNo(int page) {
        TextView bookPageNo = (TextView) findViewById(R.id.epub_viewer_header_menu_page_no);
        bookPageNo.setText(getActivity().getString(R.string.page_number_label, String.valueOf(page), String.valueOf(getActivity().getBookPageView().getTotalPageCount())));
    }

    /**
     * Keeps exactly one of the two page-number buttons visible; both open the same jump dialog.
     */
    public void setBookPageNoVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.epub_viewer_header_menu_direct).setVisibility(GONE);
            findViewById(R.id.epub_viewer_header_menu_direct_current_page).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.epub_viewer_header_menu_direct).setVisibility(VISIBLE);
            findViewById(R.id.epub_viewer_header_menu_direct_current_page).setVisibility(GONE);
        }
    }

    public void setBookSearchVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.epub_viewer_header_menu_search).setVisibility(GONE);
        } else {
            findViewById(R.id.epub_viewer_header_menu_search).setVisibility(VISIBLE);
        }
    }

    /**
     * Toggles the whole area that holds the share button, not only the button itself.
     */
    public void setSNSCooperationVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.epub_viewer_header_menu_sns_cooperate_area).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.epub_viewer_header_menu_sns_cooperate_area).setVisibility(GONE);
        }
    }
}
