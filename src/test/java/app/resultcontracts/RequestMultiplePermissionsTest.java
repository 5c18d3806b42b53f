/*
 * Checks how RequestMultiplePermissions reads its results: granted flags are paired with the asked
 * permissions by position, and a cancel yields an empty map. An empty request is answered at once
 * with an empty map, while the three permissions, which the test app has not been granted, give
 * null.
 */
package app.resultcontracts;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestMultiplePermissionsTest {
    @Test
    public void grantsAreReadBackPairwiseAndACancelGrantsNothing() {
        RequestMultiplePermissions contract = new RequestMultiplePermissions();
        String[] asked = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.READ_CONTACTS"};
        Intent request = contract.createIntent(RuntimeEnvironment.getApplication(), asked);
        // The answer reuses the request's extras, which carry the asked names, but holds only two
        // results, so the third permission has no pair and is left out of the map.
        Intent answer = new Intent().putExtras(request)
                .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS",
                        new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertEquals(Map.of("android.permission.CAMERA", true, "android.permission.RECORD_AUDIO", false),
                contract.parseResult(Activity.RESULT_OK, answer));
        assertEquals(Map.of(), contract.parseResult(Activity.RESULT_CANCELED, answer));
        assertEquals(Map.of(), contract.getSynchronousResult(RuntimeEnvironment.getApplication(), new String[0]).getValue());
        assertEquals(null, contract.getSynchronousResult(RuntimeEnvironment.getApplication(), asked));
    }
}
