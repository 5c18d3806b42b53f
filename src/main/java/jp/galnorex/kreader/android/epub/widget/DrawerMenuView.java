/*
 * Builds the app's side navigation drawer as a FrameLayout holding an inflated menu layout, and
 * routes each menu panel tap to a bookshelf, book list, store, settings, login or download screen.
 * One shared click listener first asks the registered DrawerMenuListener to close the drawer, then
 * switches on the tapped view's id. The host calls setContentsVisibility to show, hide, enable or
 * disable items by locale, build variant, stored token and logged-out state. It calls
 * setMessageCount to refresh the unread badge. All state lives in the inflated contentView, so
 * both refresh methods must be called again whenever login or message data changes.
 */
package jp.galnorex.kreader.android.epub.widget;

import app.sync.UrlBuilder;
import app.auth.token.TokenStore;
import app.dialog.DialogUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.books.BookListActivity;
import jp.galnorex.kreader.android.epub.books.NonDrmBookListActivity;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.ApplicationPreferenceActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfDesignListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSetPreferenceActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.store.MyPageStoreActivity;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.LocaleUtils;
import jp.galnorex.kreader.android.epub.support.BuildVariant;

/**
 * Self-contained drawer body; the host only supplies a close callback and triggers refreshes.
 */
public class DrawerMenuView extends FrameLayout {

	/**
	 * Root of the inflated drawer_menu_view layout; every item lookup goes through it.
	 */
	private View contentView;
	/**
	 * Optional close callback; null until setOnDrawerMenuViewListener is called.
	 */
	private DrawerMenuListener listener;
	/**
	 * Host activity, used for the instanceof checks that skip navigating to the screen already
	 * shown.
	 */
	private Activity activity;

	public DrawerMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast requires the inflating context to be an Activity; any other Context throws
		// ClassCastException here.
		this.activity = (Activity) context;
		initViews(context);
	}

	private void initViews(final Context context) {
		// Inflated with no parent and then attached with addView, so the layout becomes this
		// FrameLayout's only child.
		contentView = inflate(getContext(), R.layout.drawer_menu_view, null);
		addView(contentView);

		// One listener serves every panel; the branch is chosen by the clicked view's id, so a new
		// panel needs both a case below and a wiring line at the end of this method.
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The drawer closes on every tap, including taps that end up doing nothing because
				// the target screen is already open.
				if (listener != null) {
					listener.closeDrawer();
				}

				switch (v.getId()) {
				// Bookshelf list: return to the existing pager screen if one is alive, otherwise
				// start the default shelf list.
				case R.id.pnl_shelf_list:
					if (activity != null) {
						// Toast arguments are the transition text, the target label and the
						// current activity's class name.
						Notifier.show(getContext(), getContext().getText(R.string.toast_transition_to), getContext().getText(R.string.lbl_shelf_menu), activity.getClass().getName());

						// The Application object is used as the registry of live activities.
						ApplicationStatus appStatus = (ApplicationStatus) ((Activity) context).getApplication();
						// If a BookshelfViewPagerActivity is already alive, every other activity
						// is finished so it comes back on top, and no duplicate is started.
						if (appStatus.hasActivity(BookshelfViewPagerActivity.class) == true) {
							appStatus.finishOtherActivities(BookshelfViewPagerActivity.class);
						} else {
							BookshelfListActivity.startDefault(context);
						}
					}

					// The startup index is stored after the if block, so it is saved even when
					// activity is null.
					AppPreferences.setStartupIndex(context, 2);

					break;
				case R.id.pnl_shelf_sync:
				// Sync and startup editing share one destination, the bookshelf set preference
				// screen.
				case R.id.pnl_shelf_edit_startup:
					if (!(activity instanceof BookshelfSetPreferenceActivity)) {
						// While downloads are still unfinished, only a simple dialog is shown and
						// no navigation happens.
						if (BookDownloadManager.hasUnfinishedBooks() == true) {
							DialogUtils.showSimple(getContext());
						} else {
							SharedPreferences prefs = context.getSharedPreferences("VersionUp", Context.MODE_PRIVATE);
							// A missing flag reads as false, which lets the user go on to the
							// preference screen.
							boolean versionUpBookshelfSet = prefs.getBoolean("versionUpBookshelfSet", false);
							// Once the version-up flag is set, an informational dialog replaces
							// the transition.
							if (versionUpBookshelfSet == true) {
								new AlertDialog.Builder(context)
								.setMessage(R.string.msg_transition_to_bookshelf4)
								.setPositiveButton(R.string.btn_close, null).show();
							} else {
								// The screen is started from the application context, which
								// Android allows only with FLAG_ACTIVITY_NEW_TASK, set on the next
								// line.
								Intent intent = new Intent(context.getApplicationContext(), BookshelfSetPreferenceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
								context.startActivity(intent);
							}
						}
					}
					break;
				case R.id.pnl_shelf_edit_display:
					// Opens the shelf design list for a result, so the host activity receives it
					// in onActivityResult under request code 20000.
					if (!(activity instanceof BookshelfDesignListActivity)) {
						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
						intent.setClass(getContext(), BookshelfDesignListActivity.class);
						// Passes the current shelf page id, or 0 when none has been stored in
						// default preferences.
						intent.putExtra("current", PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getLong("CurrentBookshelfPageId", 0));
						activity.startActivityForResult(intent, 20000);
					}
					break;
				case R.id.pnl_book_list:
					// The my-books toast and the list open only when the my-books screen is not
					// already in front.
					if (!(activity instanceof MyBookListActivity)) {
						Notifier.show(getContext(), getContext().getText(R.string.toast_transition_to), getContext().getText(R.string.lbl_mybooks_menu), activity.getClass().getName());
						BookListActivity.openMyBooks(getContext(), false, null);
					}
					break;
				case R.id.pnl_book_list_nondrm:
					// The empty branch is the no-op when the non-DRM list is already showing.
					if (activity instanceof NonDrmBookListActivity) {
					} else {
						Intent nonDrmListIntent = new Intent(v.getContext(), NonDrmBookListActivity.class);
						nonDrmListIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						// setFlags replaces the flag set by addFlags on the line above; NEW_TASK
						// is included because the intent is started through getContext().
						nonDrmListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
						getContext().startActivity(nonDrmListIntent);
					}
					break;
				case R.id.pnl_mypage_list:
					// The profile is opened through StoreLauncher only when the my-page store
					// screen is not already in front.
					if (!(activity instanceof MyPageStoreActivity)) {
						StoreLauncher.openMyProfile(context);
					}
					break;
				case R.id.pnl_store:
					// This case has no already-open check, so the toast and the store transition
					// run on every tap.
					Notifier.show(getContext(), getContext().getText(R.string.toast_transition_to), getContext().getText(R.string.lbl_store_menu), activity.getClass().getName());
					StoreLauncher.transitToStore(context);
					break;
				case R.id.pnl_store_t:
					StoreLauncher.openNewArrivals(context);
					break;
				case R.id.pnl_store_q:
					StoreLauncher.openNormalStoreHome(context);
					break;
				case R.id.pnl_store_w:
					StoreLauncher.openSchedule(context);
					break;
				case R.id.pnl_store_v:
					StoreLauncher.openPortfolio(context);
					break;
				case R.id.pnl_store_tetsujin:
					// No page of its own in the tree: the store's fallback for a page without a
					// URL (StoreLauncher.openStoreUrl), the campaign page.
					StoreLauncher.transitToStore(context);
					break;
				case R.id.pnl_store_nakayosi:
					// The offer URL comes from UrlBuilder and opens in whatever app handles
					// ACTION_VIEW for it, outside this app's activities.
					Uri uri = Uri.parse(UrlBuilder.getOfferUrl(getContext()));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(intent);
					break;
				case R.id.pnl_store_go_to_subscription:
					StoreLauncher.openSubscriptionStore(context);
					break;
				case R.id.pnl_store_my_subscription:
					// The toast is shown before the login-then-open flow starts.
					Notifier.show(getContext(), getContext().getText(R.string.toast_transition_to), getContext().getText(R.string.lbl_my_subscription_menu), activity.getClass().getName());
					StoreLauncher.loginAndOpenSubscription(context);
					break;
				case R.id.pnl_settings:
					// Settings open only when the preference screen is not already in front.
					if (!(activity instanceof ApplicationPreferenceActivity)) {
						Notifier.show(getContext(), getContext().getText(R.string.toast_transition_to), getContext().getText(R.string.lbl_settings_menu), activity.getClass().getName());
						Intent preferences = new Intent(getContext(), ApplicationPreferenceActivity.class);
						preferences.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						preferences.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
						getContext().startActivity(preferences);
					}
					break;
				case R.id.pnl_inquiry:
					StoreLauncher.openInquiry(context);
					break;
				case R.id.pnl_login:
					// For login the toast arguments run from the current class name to the login
					// label, the reverse of the transition toasts.
					Notifier.show(getContext(), getContext().getText(R.string.toast_login_from), activity.getClass().getName(), getContext().getText(R.string.lbl_login_menu));
					// The login flow is given the host activity itself, not a plain context.
					AppInitializer.startLoginActivity(activity);
					break;
				case R.id.pnl_download_status:
					// The empty branch is the no-op when the download status screen is already
					// showing.
					if (activity instanceof DownloadStatusActivity) {
					} else {
						Intent downloadStatusListIntent = new Intent(v.getContext(), DownloadStatusActivity.class);
						downloadStatusListIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						downloadStatusListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
						getContext().startActivity(downloadStatusListIntent);
					}
					break;
				// Views without a case only close the drawer.
				default:
					break;
				}
			}

		};

		// Wires the shared listener onto each panel handled by a case in the switch above.
		contentView.findViewById(R.id.pnl_store).setOnClickListener(onClickListener);
		contentView.findViewById(R.id.pnl_store_q).setOnClickListener(onClickListener);
		contentView.findViewById(R.id.pnl_store_t).setOnClickListener(onClickListener);
		contentView.findViewById(R.id.pnl_store_w).setOnClickListener(onClickListener);
		contentView.findViewById(R.id.pnl_store_my_subscription).setOnClickListener(onClickListener);
		contentView.findViewById(R.id.pnl_shelf_list).setOnClickListener(onClickListener);
		contentView.findViewById(R.id.pnl_shelf_edit_display).setOnClickListener(onClickListener);
		contentView.findViewById(R.id.pnl_shelf_edit_startup).setOnClickListener(onClickListener);
		contentView.findViewById(R.id.pnl_book_list).setOnClickListener(onClickListener);
		contentView.findViewById(R.id.pnl_shelf_sync).setOnClickListener(onClickListener);
		contentView.findViewById(R.id.pnl_book_list_nondrm).setOnClickListener(onClickListener);
		contentView.findViewById(R.id.pnl_mypage_list).setOnClickListener(onClickListener);
		contentView.findViewById(R.id.pnl_login).setOnClickListener(onClickListener);
		contentView.findViewById(R.id.pnl_store_v).setOnClickListener(onClickListener);
		contentView.findViewById(R.id.pnl_store_go_to_subscription).setOnClickListener(onClickListener);
		contentView.findViewById(R.id.pnl_settings).setOnClickListener(onClickListener);
		contentView.findViewById(R.id.pnl_store_tetsujin).setOnClickListener(onClickListener);
		contentView.findViewById(R.id.pnl_inquiry).setOnClickListener(onClickListener);
		contentView.findViewById(R.id.pnl_store_nakayosi).setOnClickListener(onClickListener);
		contentView.findViewById(R.id.pnl_download_status).setOnClickListener(onClickListener);
	}

	/**
	 * Visibility and enabled state are set in two passes, locale and build variant first and then
	 * token state, and the later pass overrides the earlier. For example, a Japanese user with no
	 * token gets pnl_store_q enabled in the first pass and disabled again in the token pass.
	 */
	private void updateMenuItems(Context context, boolean hasToken) {
		// Only a Japanese locale on the Bw build enables the store floors and subscription items;
		// any other combination hides them with GONE.
		if (LocaleUtils.isJapanese() && BuildVariant.isBwBuild()) {
			// This branch only enables items and never restores visibility, except the two new
			// icons and pnl_store_v.
			contentView.findViewById(R.id.iv_store_w_new_icon).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.pnl_store).setEnabled(true);
			contentView.findViewById(R.id.lbl_to_my_store).setEnabled(true);
			contentView.findViewById(R.id.pnl_store_q).setEnabled(true);
			contentView.findViewById(R.id.lbl_floor_q).setEnabled(true);
			contentView.findViewById(R.id.pnl_store_t).setEnabled(true);
			contentView.findViewById(R.id.lbl_floor_t).setEnabled(true);
			contentView.findViewById(R.id.pnl_store_w).setEnabled(true);
			contentView.findViewById(R.id.lbl_floor_w).setEnabled(true);
			contentView.findViewById(R.id.iv_my_subscription_new_icon).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.pnl_store_my_subscription).setEnabled(true);
			contentView.findViewById(R.id.lbl_my_subscription).setEnabled(true);
			contentView.findViewById(R.id.pnl_store_v).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.lbl_floor_v).setEnabled(true);
			contentView.findViewById(R.id.pnl_store_go_to_subscription).setEnabled(true);
			contentView.findViewById(R.id.lbl_subscription).setEnabled(true);
		} else {
			contentView.findViewById(R.id.iv_store_w_new_icon).setVisibility(View.GONE);
			contentView.findViewById(R.id.pnl_store).setVisibility(View.GONE);
			contentView.findViewById(R.id.lbl_to_my_store).setVisibility(View.GONE);
			contentView.findViewById(R.id.pnl_store_q).setVisibility(View.GONE);
			contentView.findViewById(R.id.lbl_floor_q).setVisibility(View.GONE);
			contentView.findViewById(R.id.pnl_store_t).setVisibility(View.GONE);
			contentView.findViewById(R.id.lbl_floor_t).setVisibility(View.GONE);
			contentView.findViewById(R.id.pnl_store_w).setVisibility(View.GONE);
			contentView.findViewById(R.id.lbl_floor_w).setVisibility(View.GONE);
			contentView.findViewById(R.id.iv_my_subscription_new_icon).setVisibility(View.GONE);
			contentView.findViewById(R.id.pnl_store_my_subscription).setVisibility(View.GONE);
			contentView.findViewById(R.id.pnl_store_v).setVisibility(View.GONE);
			contentView.findViewById(R.id.pnl_store_go_to_subscription).setVisibility(View.GONE);
		}
		// Inquiry is always enabled, whatever the locale, build or token state.
		contentView.findViewById(R.id.pnl_inquiry).setEnabled(true);
		contentView.findViewById(R.id.lbl_inquiry).setEnabled(true);

		// With no stored token, login is shown, my page is hidden, and shelf editing, sync,
		// download status, the non-DRM list, floor v and subscription are disabled.
		if (hasToken == false) {
			// Login
			contentView.findViewById(R.id.pnl_login).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.pnl_mypage_list).setVisibility(View.GONE);
			contentView.findViewById(R.id.pnl_store_q).setEnabled(false);
			contentView.findViewById(R.id.lbl_floor_q).setEnabled(false);
			contentView.findViewById(R.id.lbl_message_count).setVisibility(View.GONE);
			if (LocaleUtils.isJapanese()) {
				// Floor v is made visible for Japanese users, but it is disabled a few lines below
				// and hidden again on the Tw build.
				contentView.findViewById(R.id.pnl_store_v).setVisibility(View.VISIBLE);
				contentView.findViewById(R.id.lbl_floor_v).setEnabled(true);
			} else {
				contentView.findViewById(R.id.pnl_store_v).setVisibility(View.GONE);
			}

			contentView.findViewById(R.id.pnl_shelf_edit_display).setEnabled(false);
			contentView.findViewById(R.id.lbl_shelf_edit_display).setEnabled(false);
			contentView.findViewById(R.id.pnl_shelf_edit_startup).setEnabled(false);
			contentView.findViewById(R.id.lbl_shelf_edit_startup).setEnabled(false);
			contentView.findViewById(R.id.pnl_shelf_sync).setEnabled(false);
			contentView.findViewById(R.id.lbl_shelf_sync).setEnabled(false);
			contentView.findViewById(R.id.pnl_download_status).setEnabled(false);
			contentView.findViewById(R.id.lbl_download_status).setEnabled(false);
			contentView.findViewById(R.id.pnl_book_list_nondrm).setEnabled(false);
			contentView.findViewById(R.id.lbl_book_list_nondrm).setEnabled(false);
			contentView.findViewById(R.id.pnl_store_v).setEnabled(false);
			contentView.findViewById(R.id.lbl_floor_v).setEnabled(false);
			contentView.findViewById(R.id.iv_pic_sync_conflict).setVisibility(View.GONE);
			contentView.findViewById(R.id.pnl_store_go_to_subscription).setEnabled(false);
			contentView.findViewById(R.id.lbl_subscription).setEnabled(false);
			// The Tw build hides floor v last, overriding the locale decision above.
			if (BuildVariant.isTwBuild()) {
				contentView.findViewById(R.id.pnl_store_v).setVisibility(View.GONE);
			}
		} else {
			// With a token present, login is hidden and the shelf, download, floor v, my page and
			// subscription items are enabled.
			contentView.findViewById(R.id.pnl_login).setVisibility(View.GONE);
			contentView.findViewById(R.id.pnl_mypage_list).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.pnl_shelf_edit_display).setEnabled(true);
			contentView.findViewById(R.id.lbl_shelf_edit_display).setEnabled(true);
			contentView.findViewById(R.id.pnl_shelf_edit_startup).setEnabled(true);
			contentView.findViewById(R.id.lbl_shelf_edit_startup).setEnabled(true);
			contentView.findViewById(R.id.pnl_shelf_sync).setEnabled(true);
			contentView.findViewById(R.id.lbl_shelf_sync).setEnabled(true);
			contentView.findViewById(R.id.pnl_download_status).setEnabled(true);
			contentView.findViewById(R.id.lbl_download_status).setEnabled(true);
			contentView.findViewById(R.id.pnl_book_list_nondrm).setEnabled(true);
			contentView.findViewById(R.id.lbl_book_list_nondrm).setEnabled(true);
			contentView.findViewById(R.id.pnl_store_v).setEnabled(true);
			contentView.findViewById(R.id.lbl_floor_v).setEnabled(true);
			contentView.findViewById(R.id.pnl_mypage_list).setEnabled(true);
			contentView.findViewById(R.id.lbl_floor_mypage).setEnabled(true);
			View iv_pic_sync_conflict = contentView.findViewById(R.id.iv_pic_sync_conflict);
			// The sync-conflict marker follows the stored auto-sync conflict flag.
			iv_pic_sync_conflict.setVisibility(AppPreferences.isAutoSyncConflict(context) ? View.VISIBLE : View.GONE);
			contentView.findViewById(R.id.pnl_store_go_to_subscription).setEnabled(true);
			contentView.findViewById(R.id.lbl_subscription).setEnabled(true);

			// A token can exist while the app is in the logged-out state. In that case store,
			// floors, my page and subscription are disabled again, while the shelf and download
			// items stay enabled.
			boolean isLogouted = AppInitializer.isLoggedOutState(activity.getApplicationContext());
			if (isLogouted == true) {
				contentView.findViewById(R.id.pnl_store).setEnabled(false);
				contentView.findViewById(R.id.lbl_to_my_store).setEnabled(false);
				contentView.findViewById(R.id.pnl_store_q).setEnabled(false);
				contentView.findViewById(R.id.lbl_floor_q).setEnabled(false);
				contentView.findViewById(R.id.pnl_store_t).setEnabled(false);
				contentView.findViewById(R.id.lbl_floor_t).setEnabled(false);
				contentView.findViewById(R.id.pnl_store_w).setEnabled(false);
				contentView.findViewById(R.id.lbl_floor_w).setEnabled(false);
				contentView.findViewById(R.id.pnl_mypage_list).setEnabled(false);
				contentView.findViewById(R.id.lbl_floor_mypage).setEnabled(false);
				contentView.findViewById(R.id.pnl_store_v).setEnabled(false);
				contentView.findViewById(R.id.lbl_floor_v).setEnabled(false);
				contentView.findViewById(R.id.pnl_store_go_to_subscription).setEnabled(false);
				contentView.findViewById(R.id.lbl_subscription).setEnabled(false);
			}

			// On the Tw build these items are hidden even with a token. The lookups search this
			// view's tree, which contains contentView.
			if (BuildVariant.isTwBuild()) {
				findViewById(R.id.pnl_store_t).setVisibility(View.GONE);
				findViewById(R.id.pnl_store_w).setVisibility(View.GONE);
				findViewById(R.id.iv_my_subscription_new_icon).setVisibility(View.GONE);
				findViewById(R.id.pnl_store_my_subscription).setVisibility(View.GONE);
				findViewById(R.id.pnl_store_go_to_subscription).setVisibility(View.GONE);
				findViewById(R.id.pnl_login).setVisibility(View.GONE);
				findViewById(R.id.pnl_store_v).setVisibility(View.GONE);
				findViewById(R.id.pnl_store_nakayosi).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reads the token from a new TokenStore on each call, so the menu follows the latest login
	 * state whenever the host calls this.
	 */
	public void setContentsVisibility(Context context) {
		TokenStore tokenStore = new TokenStore(context);
		boolean hasToken = tokenStore.hasToken();
		updateMenuItems(context, hasToken);
	}

	/**
	 * Badge rule: a count of zero or below hides it, 1 to 99 shows the number, and anything above
	 * 99 shows the over-99 string. For example, 150 shows that string and 42 shows "42".
	 */
	public void setMessageCount(Context context) {
		int messageCount = AppPreferences.getMessageCount(context);
		if (messageCount <= 0) {
			contentView.findViewById(R.id.lbl_message_count).setVisibility(View.GONE);
			return;
		}
		if (99 < messageCount) {
			((TextView) contentView.findViewById(R.id.lbl_message_count)).setText(R.string.menu_message_over_99);
		} else {
			((TextView) contentView.findViewById(R.id.lbl_message_count)).setText(String.valueOf(messageCount));
		}
		// The badge is made visible only after its text has been set for a positive count.
		contentView.findViewById(R.id.lbl_message_count).setVisibility(View.VISIBLE);
	}

	/**
	 * Passing null is allowed; taps then still navigate but the drawer is not asked to close.
	 */
	public void setOnDrawerMenuViewListener(DrawerMenuListener listener) {
		this.listener = listener;
	}

	/**
	 * Implemented by the drawer's host; closeDrawer is invoked before every menu action.
	 */
	public interface DrawerMenuListener {

		void closeDrawer();

	}

}
