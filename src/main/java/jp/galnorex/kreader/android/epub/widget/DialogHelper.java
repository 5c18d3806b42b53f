/*
 * Builds and shows a two-option ChoiceDialog labelled with the staging and production server
 * strings, and reports the option picked when the user confirms.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;

public abstract class DialogHelper {

    public interface ChoiceCallback {

        void onFirstChosen();

        void onSecondChosen();
    }

    public static void showChoiceDialog(final Context context, final ChoiceCallback callback) {

        // Passing false leaves no option checked, so getSelection stays null until the user taps
        // one; confirming before then returns early and keeps the dialog open.
        final ChoiceDialog dialog = new ChoiceDialog(context, false);
        dialog.setChoiceLabels(R.string.server_staging, R.string.server_production);
        dialog.setPositiveText(context.getString(R.string.done));
        dialog.setListener(new ChoiceDialog.ChoiceListener() {
            @Override
            public void onFirstAction() {
                dialog.dismiss();
            }

            @Override
            public void onSecondAction() {
                ChoiceDialog.Choice choice = dialog.getSelection();
                if (choice == null) {
                    return;
                }
                switch (choice) {
                    case FIRST_ITEM_BUTTON:

                        // The callback runs before dismiss in both branches.
                        callback.onFirstChosen();
                        dialog.dismiss();
                        break;

                    case SECOND_ITEM_BUTTON:

                        callback.onSecondChosen();
                        dialog.dismiss();
                        break;

                    default:
                        dialog.dismiss();
                        break;
                }
            }
        });
        dialog.show();
    }
}
