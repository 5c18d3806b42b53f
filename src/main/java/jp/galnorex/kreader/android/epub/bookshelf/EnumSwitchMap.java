/*
 * Builds two lookup tables once, when the class loads, that turn ApiResultCode and
 * ChoiceDialog.Choice constants into small ints by ordinal so that callers can switch on them.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.sync.ApiResultCode;

abstract class EnumSwitchMap {

    static final int[] apiResultCodeMap;
    static final int[] choiceMap;

    static {
        // Sized to values().length so any ordinal can index the array; constants not listed here
        // keep 0.
        apiResultCodeMap = new int[ApiResultCode.values().length];
        // Each assignment catches NoSuchFieldError, so if a constant is absent from the enum at
        // run time, its slot stays 0 and the class still loads.
        try {
            apiResultCodeMap[ApiResultCode.E00168_BOOKSHELF_SET_UPPER_LIMIT_OVER
                    .ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }

        try {
            apiResultCodeMap[ApiResultCode.E99002_BOOKSHELF_SET_DELETE.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }

        try {
            apiResultCodeMap[ApiResultCode.LOGIN_FAILED.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }

        // FIRST_ITEM_BUTTON reads 1 and SECOND_ITEM_BUTTON reads 2; any other choice reads 0.
        choiceMap = new int[jp.galnorex.kreader.android.epub.widget.ChoiceDialog.Choice.values()
                .length];
        try {
            choiceMap[jp.galnorex.kreader.android.epub.widget.ChoiceDialog.Choice.FIRST_ITEM_BUTTON
                    .ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }

        try {
            choiceMap[jp.galnorex.kreader.android.epub.widget.ChoiceDialog.Choice.SECOND_ITEM_BUTTON
                    .ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
    }
}
