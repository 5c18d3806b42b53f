/*
 * Array adapter that forces a white background on drop-down rows and on CheckedTextView rows, and
 * clears the background of any other row view.
 */
package app.book.storage;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

public class CheckmarkArrayAdapter extends ArrayAdapter {

	public CheckmarkArrayAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		View v = super.getDropDownView(position, convertView, parent);
		v.setBackgroundColor(Color.WHITE);
		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Background resource 0 removes whatever background the row layout set.
		if (!(view instanceof CheckedTextView)) {
			view.setBackgroundResource(0);
		} else {
			view.setBackgroundColor(Color.WHITE);
		}
		return view;
	}
}
