/*
 * A RecyclerView adapter that shows one fixed text in a single row inflated from
 * comment_container. The usable screen width is measured once at construction. Each time a row is
 * bound, its text view gets a left margin of 4 percent of that width. hasItem is never changed
 * after it is initialised, so getItemCount returns 1.
 */
package app.bookshelf.ui;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.galnorex.kreader.android.epub.support.LayoutUtils;

public class TextItemAdapter extends RecyclerView.Adapter<TextItemAdapter.TextViewHolder> {
	private Context context;
	private boolean hasItem = true;
	private LayoutInflater inflater;
	private String text;
	private int screenWidth;
	
	public static class TextViewHolder extends RecyclerView.ViewHolder {
		private TextView textView;
		private Context context;
		
		public TextViewHolder(View itemView, Context context) {
			super(itemView);

			this.context = context;
			textView = (TextView) itemView.findViewById(R.id.itemTextView);
		}
	}

	public TextItemAdapter(Context context, WindowManager windowManager, String text) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.text = text;
		this.screenWidth = LayoutUtils.getUsableWidth(windowManager);
	}

	@Override
	public int getItemCount() {
		return (hasItem) ? 1 : 0;
	}

	@Override
	public void onBindViewHolder(TextViewHolder holder, int count) {
		bindItem(holder, count);
	}

	@Override
	public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItem(parent, viewType);
	}

	private void applyMargin(View view) {
		// The cast throws ClassCastException if the text view's layout params are not margin
		// params.
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		// Example: a usable width of 1080 px gives 1080 * 4 / 100 = 43 px, because integer
		// division drops the .2. The top, right and bottom margins are reset to 0.
		layoutParams.setMargins(screenWidth * 4 / 100, 0, 0, 0);
		view.setLayoutParams(layoutParams);
	}

	/**
	 * The position argument is ignored, since every row shows the same text.
	 */
	public void bindItem(TextViewHolder holder, int count) {
		applyMargin(holder.textView);
		holder.textView.setText(text);
	}
	 
	public TextViewHolder createItem(ViewGroup parent, int viewType) {
		View localView = inflater.inflate(R.layout.comment_container, parent, false);
		return new TextViewHolder(localView, context);
	}
}
