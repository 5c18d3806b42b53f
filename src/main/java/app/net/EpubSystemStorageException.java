/*
 * System-storage failure that fixes the report type to D00003's text and the storage type to
 * SYSTEM_STORAGE. Callers pass only the entry and the cause.
 */
package app.net;

import android.content.Context;

import app.sync.BookEntry;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.InstructionCode;

public class EpubSystemStorageException extends EpubContextException {

    /**
     * getSource returns the same instruction code that is used as the report type.
     */
    private final InstructionCode source = InstructionCode.D00003;

    public EpubSystemStorageException(Context context, BookEntry bookEntry, Throwable t) {
        super(context, InstructionCode.D00003.toString(), bookEntry.getProductId(), bookEntry.getProductType(), FontStorageType.SYSTEM_STORAGE, t);
    }

    public InstructionCode getSource() {
        return source;
    }
}
