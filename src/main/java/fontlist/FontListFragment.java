package fontlist;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.EpubViewerSettings;

/**
 * The font list of the font select screen: the viewer's font families, the current one checked.
 * A pick is stored as the viewer settings' fontSelect, which FontSelectActivity saves on pause.
 */
public class FontListFragment extends ListFragment {
    // The values the viewer reads from fontSelect (PageViewActivity.applyFontFamily).
    static final String[] VALUES = {"serif", "sans_serif"};
    static final int[] LABELS = {R.string.font_serif, R.string.font_sans_serif};

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String[] labels = new String[LABELS.length];
        for (int i = 0; i < LABELS.length; i++) {
            labels[i] = getString(LABELS[i]);
        }
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice, labels));
        ListView list = getListView();
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        String current = settings().getFontSelect();
        for (int i = 0; i < VALUES.length; i++) {
            list.setItemChecked(i, VALUES[i].equals(current));
        }
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        settings().setFontSelect(VALUES[position]);
    }

    private EpubViewerSettings settings() {
        return ((ApplicationStatus) requireActivity().getApplication()).getViewerSettings();
    }
}
