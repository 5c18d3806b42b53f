package app.resultcontracts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * ActivityResultContract to pick one image from the device: the system photo picker where the
 * platform has one (Android 13 and later), the document picker before. The result is the picked
 * image's Uri, or null when the user cancels.
 */
public class PickImageContract extends ActivityResultContract<PickImageContract.ImageType, Uri> {

    /** The media that the picker offers: images only. */
    public static final class ImageType {
        public static final ImageType INSTANCE = new ImageType();

        private ImageType() {
        }

        String getMimeType() {
            return "image/*";
        }
    }

    @Override
    public Intent createIntent(Context context, ImageType input) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new Intent(MediaStore.ACTION_PICK_IMAGES).setType(input.getMimeType());
        }
        return new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(input.getMimeType());
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return null;
        }
        return intent.getData();
    }
}
