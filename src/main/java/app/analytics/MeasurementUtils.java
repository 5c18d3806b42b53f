/*
 * Static helpers with three jobs. One looks up a value by key in two parallel arrays. One reads
 * the google_app_id string resource for a package. One makes a deep copy by Java-serializing an
 * object to bytes and reading it back.
 */
package app.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

abstract public class MeasurementUtils {
    public static String mapValue(String _key, String[] _keys, String[] _values) {
        common.Guards.checkNotNull(_keys);
        common.Guards.checkNotNull(_values);
        // Only indices present in both arrays are searched. For example, 3 keys and 2 values
        // search indices 0 and 1, and the third key is ignored.
        int _minLen = Math.min(_keys.length, _values.length);
        int i = 0;
        do {
            // Checking before the first read makes empty arrays, where _minLen is 0, return null
            // without touching any element.
            if (i >= _minLen) {
                break;
            }

            String _candidate = _keys[i];
            // Two null keys count as a match.
            boolean _isNullOrIsEquals = _key == null ? _candidate == null : _key.equals(_candidate);

            if (_isNullOrIsEquals) {
                // The first matching index wins, so a duplicate key later in the array is never
                // returned.
                return _values[i];
            }

            i++;
        } while (i < _minLen);

        // No match returns null, which the caller cannot tell apart from a match whose value is
        // null.
        return null;
    }

    public static String resolveAppId(Context _context, String _string, String _packageName) {
        common.Guards.checkNotNull(_context);
        Resources _resources = _context.getResources();
        // A null or empty package name falls back to the one
        // DialogBuilders.getResourcePackageName2 finds for the context.
        if (TextUtils.isEmpty(_packageName)) {
            _packageName = DialogBuilders.getResourcePackageName2(_context);
        }

        return DialogBuilders.getStringResource("google_app_id", _resources, _packageName);
    }

    /**
     * The object and everything it references must be Serializable. Otherwise writeObject throws
     * NotSerializableException, an IOException, and the method returns null.
     */
    public static Object deepCopy(Object _object) {
        if (_object == null) {
            return null;
        }

        ObjectOutputStream _objectOutput = null;
        ObjectInputStream _objectInput = null;
        Object _obj;
        try {
            ByteArrayOutputStream _byteOutput = new ByteArrayOutputStream();
            _objectOutput = new ObjectOutputStream(_byteOutput);
            _objectOutput.writeObject(_object);
            _objectOutput.flush();
            // Reading back from a fresh byte array builds a new object graph that is separate from
            // the original.
            _objectInput = new ObjectInputStream(new ByteArrayInputStream(_byteOutput.toByteArray()));
            _obj = _objectInput.readObject();
        } catch (Throwable _throwable) {
            // Close whatever was opened; a failing close ends the copy with null.
            try {
                if (_objectOutput != null) {
                    _objectOutput.close();
                }
                if (_objectInput != null) {
                    _objectInput.close();
                }
            } catch (IOException _closeException) {
                return null;
            }
            // Unchecked exceptions and errors are rethrown after the close attempt; checked ones,
            // such as IOException or ClassNotFoundException, become a null result.
            if (_throwable instanceof RuntimeException) {
                throw (RuntimeException) _throwable;
            }
            if (_throwable instanceof Error) {
                throw (Error) _throwable;
            }
            return null;
        }

        // On success both streams are closed, and a close failure discards the finished copy and
        // returns null.
        try {
            _objectOutput.close();
            _objectInput.close();
        } catch (IOException _closeException) {
            return null;
        }

        return _obj;
    }
}
