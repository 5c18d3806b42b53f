/*
 * Feeds an expandable list with one group. The group's title comes from the page_jump_header
 * string, and its rows are drawn from a tree of AdapterNode entries, not from the list passed in.
 * findPage appends contents to that tree, and getChildrenCount and getChildView read it back by
 * index, while getChild still returns entries of the caller's list. Each child row is tagged with
 * a ChildTag so a click handler can map the view back to its group and child position.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import jp.galnorex.kreader.android.epub.R;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.books.BookListAdapter2;
import jp.galnorex.kreader.android.epub.books.BookListAdapter2.AdapterNode;

/**
 * アダプタクラス
 */
public class PageJumpListAdapter extends BaseExpandableListAdapter {
	/** レイアウトインフレータ */
	private final LayoutInflater inflater;

	/** コンテキスト */
	private Context context;

	/** グループ(タイトルと項目リスト)の一覧 */
	private List groups;

	/** ページ項目エントリ... PageJumpActivity.NavPoint を Object として扱う */
	private AdapterNode pageList;

	/*
	 * コンストラクタ
	 * Context context : コンテキスト
	 * List items : データ
	 */
	PageJumpListAdapter(final Context context, final List items) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.context = context;

		// The single group is a map that holds the title string under "title" and the caller's
		// list under "rows"; getGroupTitle and getChild read these keys.
		groups = new ArrayList();
		Map group = new HashMap();
		group.put("title", context.getString(R.string.page_jump_header));
		group.put("rows", items);
		groups.add(group);

		// ツリー構造のためのノードオブジェクト
		pageList = new BookListAdapter2(null).getRootNode();
	}

	/**
	 * 指定されたコンテンツを pageList に渡し、得られた AdapterNode を返す
	 * Object o : コンテンツ
	 * return AdapterNode
	 */
	public AdapterNode findPage(Object o) {
		// Adds o under the root node with addChild and returns whatever addChild returns.
		return pageList.addChild(o);
	}

	public int getPageCount() {
		return pageList.countItems();
	}

	public String getGroupTitle(int groupPosition) {
		return (String) ((Map) groups.get(groupPosition)).get("title");
	}

	/* AdapterNode を返す */
	public AdapterNode getPageAt(int position) {
		// Child position 0 is looked up as index 1, and position 5 as index 6.
		AdapterNode pageNode = pageList.findByIndex(position + 1); // Position
															// starts
															// from 0
		return pageNode;
	}

	/* AdapterNode を返す */
	public AdapterNode getPageList() {
		return this.pageList;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Indexes the caller's list with positions bounded by the tree's count, so that list must
		// hold at least getChildrenCount entries or List.get throws.
		return ((List) ((Map) groups.get(groupPosition)).get("rows"))
				.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			final boolean isLastChild, View convertView, final ViewGroup parent) {
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.page_jump_row, parent,
					false);
		}

		// Viewの初期化
		// ※ 再利用の際に前回の状態が残ってしまっているのを解消する
		hideSelectionViews(convertView);

		// グループ番号と項目番号の保存
		// ※ 子の View をクリックしたタイミングで、その View がどのデータに基いた
		// ものなのかを判定するためのキー情報
		convertView.setTag(new ChildTag(groupPosition, childPosition));

		// 項目エントリの表示
		AdapterNode pageNode = getPageAt(childPosition);
		// Highlighting only happens in group 0, and only when the adapter was built with a
		// PageJumpActivity as its context.
		if (0 == groupPosition
				&& (context instanceof PageJumpActivity)) {
			// Contextが PageJumpActivity の場合、アクティブなページは背景色を替える
			if (null != pageNode && pageNode.getContent() instanceof PageJumpActivity.NavPoint && ((PageJumpActivity.NavPoint) pageNode
					.getContent()).isHighlighted()) {
				convertView.setBackgroundColor(Color.argb(140, 0x66, 0x66, 0xcc));
			} else {
				convertView.setBackgroundColor(Color.WHITE);
			}
		}

		((TextView) convertView.findViewById(R.id.page_text))
				.setText(String.valueOf(childPosition));

		// インデント
		if (pageNode.getContent() instanceof PageJumpActivity.NavPoint) {
			// 階層の深さでインデントする
			int padding_left = (int) (20 * context
					.getResources().getDisplayMetrics().density * (pageNode
					.getDepth() - 1));
			// Each level below the first indents by 20 dp converted to pixels. Example: density
			// 2.0 and depth 3 give 20 * 2.0 * 2 = 80 px, and depth 1 gives 0.
			View trackLayout = convertView.findViewById(R.id.controller_layout);
			trackLayout.setPadding(padding_left, 0, 0, 0);
		}

		// 開閉アイコン
		int nLeaves = pageNode.countLeaves();
		LinearLayout openCloseBtn = (LinearLayout) convertView
				.findViewById(R.id.open_close);

		// INVISIBLE instead of GONE keeps the toggle's space in rows without leaves.
		openCloseBtn.setVisibility(nLeaves > 0 ? View.VISIBLE : View.INVISIBLE);

		// 開閉アイコン設定
		ImageView openCloseView = (ImageView) convertView
				.findViewById(R.id.open_close_icon);

		// The icon follows the node's expanded state; this adapter only reads that state and never
		// changes it.
		if (pageNode.isExpanded()) {
			openCloseView.setImageResource(R.drawable.minus);
		} else {
			openCloseView.setImageResource(R.drawable.plus);
		}

		// テキスト表示
		String text = ((PageJumpActivity.NavPoint) pageNode.getContent()).getTitle();

		TextView textView = (TextView) convertView
				.findViewById(R.id.page_jump_text);
		// The text is the title cast from the node content as PageJumpActivity.NavPoint, so every
		// rendered node must hold a NavPoint or the cast throws.
		textView.setText(text);

		return convertView;
	}

	@Override
	public int getChildrenCount(final int groupPosition) {
		// Counts tree items, not rows in the caller's list, and ignores groupPosition.
		return pageList.countItems();
	}

	@Override
	public Object getGroup(final int groupPosition) {
		// The group object is the title string itself.
		return getGroupTitle(groupPosition);
	}

	@Override
	public int getGroupCount() {
		// Always 1, since only the constructor adds a group.
		return groups.size();
	}

	@Override
	public long getGroupId(final int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded,
			View convertView, final ViewGroup parent) {
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.archive_item_row, parent,
					false);
		}

		((TextView) convertView.findViewById(R.id.label_text))
				.setText(getGroupTitle(groupPosition));

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(final int groupPosition,
			final int childPosition) {
		return true;
	}

	/*
	 * 選択表示関係のViewを非表示にする
	 * View view : View
	 */
	private static void hideSelectionViews(View v) {
		// チェックボックスと選択表示関係のViewを非表示にします。
		((CheckBox) v.findViewById(R.id.result_checkbox)).setVisibility(View.GONE);
		// The checkbox and its wrapper are set to GONE on every bind, so neither takes space in
		// the row.
		v.findViewById(R.id.result_checkbox_wrapper).setVisibility(
				View.GONE);
	}

	/**
	 * グループ番号と項目番号を保持するためのクラス
	 */
	public static class ChildTag {
		private int groupIndex;
		private int childIndex;

		/*
		 * コンストラクタ
		 * int groupIndex : グループ番号
		 * int childIndex : 項目番号
		 */
		ChildTag(final int groupIndex, final int childIndex) {
			this.groupIndex = groupIndex;
			this.childIndex = childIndex;
		}

		/* 項目番号を返します。 */
		int getChildIndex() {
			return childIndex;
		}

		/* グループ番号を返します。 */
		int getGroupIndex() {
			return groupIndex;
		}
	}
}
