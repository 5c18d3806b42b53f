/*
 * Compound view that inflates a fixed layout into this LinearLayout and shows a title string with
 * a leading info icon. The icon's 20dip size is converted to pixels using the default display's
 * density. All setup runs once, from the constructor.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomRelatedItemView extends LinearLayout {

	private Context context;

	/** 文字列のリソースID */
	private final int titleResId = R.string.related_item_view_title_extra;

	/** ドロアブルのリソースID */
	private final int iconResId = R.drawable.bw_customrelateditemview_text_info_icon_24dip;

	/** アイコンの高さ（dip） */
	private final int iconHeightDp = 20;

	/** アイコンの幅（dip） */
	private final int iconWidthDp = 20;

	/**
	 * 拡張用エントリを表示するビューです。
	 */
	public CustomRelatedItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stored before initViews, which uses it to reach the window service.
		this.context = context;
		initViews();
	}



	/**
	 * 内部ビューの初期化を行います。
	 */
	private void initViews() {
		// Passing this as root attaches the inflated children here, so findViewById below can find
		// the TextView.
		inflate(getContext(), R.layout.bw_custom_related_item_view, this);

		// TextViewにアイコンと文字列をセット
		TextView widgetLabel = (TextView) findViewById(R.id.custom_entry_text_info_textview);
		widgetLabel.setText(titleResId);

		// ここまでViewのinit
		// -------------------------------------------------------------------------------//
		// ここからそのViewを取得して、設定する処理

		// ディスプレイメトリクスを取得
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics(metrics);
		float density = metrics.density;

		// 画像を取得して、画像サイズ変更
		Resources resources = getResources();
		Drawable icon = resources.getDrawable(iconResId);
		// setCompoundDrawables draws with the drawable's current bounds, so they must be set
		// first. At density 2.0, 20dip becomes 40 px per side; the int cast truncates, so 1.33
		// gives 26 px.
		icon.setBounds(0, 0, (int) (iconHeightDp * density), (int) (iconWidthDp * density));

		//アイコンを設定。
		widgetLabel.setCompoundDrawables(icon, null, null, null);
	}
}
