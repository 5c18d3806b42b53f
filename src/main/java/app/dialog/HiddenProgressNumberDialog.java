/*
 * A ProgressDialog that, once super.onCreate has built its views, looks among its direct
 * superclass's declared fields for one named mProgressNumber, matched ignoring case, and calls
 * setVisibility on it reflectively.
 */
package app.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class HiddenProgressNumberDialog extends ProgressDialog {
    public HiddenProgressNumberDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the progress number text of ProgressDialog through reflection
        Field fields[];
        int filedLen;
        try {
            Class<?>[] parameterTypes = {
                    int.class
            };

            Method setVisibility = TextView.class.getMethod(
                    "setVisibility", parameterTypes);
            // getSuperclass resolves to ProgressDialog only while this class is instantiated
            // directly; a subclass instance would search this class's fields instead.
            fields = getClass().getSuperclass().getDeclaredFields();
            filedLen = fields.length;
            for (int index = 0; index < filedLen; index++) {
                Field field = fields[index];
                if (field.getName().equalsIgnoreCase("mProgressNumber")) {
                    field.setAccessible(true);
                    // INVISIBLE keeps the text's layout space, so the dialog's size does not
                    // change.
                    setVisibility.invoke(
                            (TextView) field.get(this), TextView.INVISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
