package app.parcel;

import android.app.PendingIntent;
import android.os.Build;

public abstract class FlagCompat {

    public static final int mutableFlag;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mutableFlag = PendingIntent.FLAG_MUTABLE;
        } else {

            //Setting it to zero so it does not affect the caller's intended flags

            mutableFlag = 0;
        }
    }
}
