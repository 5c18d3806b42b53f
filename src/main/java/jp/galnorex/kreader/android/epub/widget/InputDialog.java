/*
 * Assembles a centered dialog with a title, a message, an optional single-line text field and two
 * buttons through a fluent Builder, which owns the views and creates the dialog in its own
 * constructor. Setters change the views directly, while create wires the button taps, sets the
 * content view and applies the cancelable flag, so setCancelable must be called before create to
 * have any effect. A button tap dismisses the dialog and then calls the listener given for that
 * button; the entered text stays readable afterwards through getBuilder().getInputText().
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class InputDialog extends Dialog {

	/**
	 * Set by the Builder right after construction, which gives callers of the returned dialog a
	 * way back to its input field.
	 */
	private Builder builder;

	/**
	 * Private, so instances come only from Builder, which also supplies the layout.
	 */
	private InputDialog(Context context) {
		super(context);
	}

	private void setBuilder(Builder builder) {
		this.builder = builder;
	}

	public Builder getBuilder() {
		return builder;
	}

	public static class Builder {
		private final Context context;
		private final InputDialog dialog;
		private final View contentView;
		private final TextView titleView;
		private final TextView messageView;
		private final TextView positiveButton;
		private final TextView negativeButton;
		private final EditText inputView;

		private View.OnClickListener positiveListener;
		private View.OnClickListener negativeListener;
		private boolean cancelable = true;

		public Builder(Context context) {
			this.context = context;
			// The dialog exists before any setter runs, so every setter below edits views already
			// attached to it.
			this.dialog = new InputDialog(context);
			this.dialog.setBuilder(this);

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			contentView = inflater.inflate(R.layout.dialog_layout_input,
					null, false);
			dialog.addContentView(contentView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			titleView = (TextView) contentView
					.findViewById(R.id.dialog_title_text);
			messageView = (TextView) contentView
					.findViewById(R.id.dialog_message);
			inputView = (EditText)contentView
					.findViewById(R.id.dialog_input);
			positiveButton = (TextView) contentView
					.findViewById(R.id.dialog_positive);
			negativeButton = (TextView) contentView
					.findViewById(R.id.dialog_negative);

		}

		public static void onNegativeClicked(Builder receiver, View view) {
			receiver.dispatchNegative(view);
		}

		public static void onPositiveClicked(Builder receiver, View view) {
			receiver.dispatchPositive(view);
		}

		/**
		 * Dismisses before calling the listener. setPositiveButton must have supplied a listener
		 * before this button is tapped, because the listener is called with no check.
		 */
		private void dispatchPositive(View view) {
			dialog.dismiss();
			positiveListener.onClick(view);
		}

		private void dispatchNegative(View view) {
			dialog.dismiss();
			negativeListener.onClick(view);
		}

		public InputDialog create() {
			if (dialog.getWindow() != null) {
				dialog.getWindow().setGravity(Gravity.CENTER);
			}

			positiveButton.setOnClickListener(view -> onPositiveClicked(this, view));
			negativeButton.setOnClickListener(view -> onNegativeClicked(this, view));
			// Runs after the buttons are wired and installs the same inflated view that the
			// Builder constructor added.
			dialog.setContentView(contentView);
			dialog.setCancelable(cancelable);
			dialog.setCanceledOnTouchOutside(cancelable);
			return dialog;
		}

		public String getInputText() {
			return inputView.getText().toString();
		}

		/**
		 * Also reveals the field and limits it to one line. The length filter is installed before
		 * the text is set, so an initial text longer than 100 characters is cut to 100, just as
		 * typed input is.
		 */
		public Builder setInputText(String text) {
			inputView.setVisibility(View.VISIBLE);
			inputView.setSingleLine();
			inputView.setMaxLines(1);
			inputView.setTextColor(ContextCompat.getColor(context, R.color.dialog_positive));
			InputFilter[]filter = new InputFilter[1];
			filter[0] = new InputFilter.LengthFilter(100);
			inputView.setFilters(filter);
			inputView.setText(text);
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText,
				View.OnClickListener listener) {
			positiveButton.setText(positiveButtonText);
			positiveListener = listener;
			return this;
		}

		public Builder setPositiveVisible(boolean positiveVisible) {
			if (positiveVisible) {
				positiveButton.setVisibility(View.VISIBLE);
			} else {
				positiveButton.setVisibility(View.GONE);
			}
			return this;
		}

		public Builder setNegativeVisible(boolean negativeVisible) {
			negativeButton.setVisibility(negativeVisible ? View.VISIBLE : View.GONE);
			return this;
		}

		/**
		 * Whether back and a touch outside close the dialog; applied by create().
		 */
		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setMessageVisible(boolean messageVisible) {
			if (messageVisible) {
				messageView.setVisibility(View.VISIBLE);
			} else {
				messageView.setVisibility(View.GONE);
			}
			return this;
		}

		public Builder setMessage(int message) {
			messageView.setText(message);
			return this;
		}

		public Builder setMessage(String message) {
			messageView.setText(message);
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				View.OnClickListener listener) {
			negativeButton.setText(negativeButtonText);
			negativeListener = listener;
			return this;
		}

		public Builder setTitleVisible(boolean visible) {
			if (visible) {
				titleView.setVisibility(View.VISIBLE);
			} else {
				titleView.setVisibility(View.GONE);
			}
			return this;
		}

		public Builder setTitle(int title) {
			titleView.setText(title);
			return this;
		}

		public Builder setTitle(String title) {
			titleView.setText(title);
			return this;
		}
	}
}
