/*
 * Reads the image named by the intent's data once in onCreate and keeps it in source; when that
 * fails, the screen cancels before any button is wired. Share builds the result in a fixed order:
 * the centred crop, the optional credit strip, the PNG written to EXTRA_OUTPUT, then the factor
 * map and the share call. Any write failure stops the chain before a result is set.
 */
package jp.galnorex.kreader.android.epub.widget.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.support.ShareHelper;

/**
 * 画像トリミング（シェア用）
 * The viewer's page share (ShareHelper.createShareIntents): shows the page image, and Share cuts
 * out the centred part of the intent's default ratios, adds the credit image below it when the
 * intent names a credit, writes it over the output file and shares it through
 * ShareHelper.execShare. ShareHelper finishes this screen once the post is recorded.
 */
public class CropImage extends Activity {
    private Bitmap source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image);
        // Closing the stream is left to try-with-resources; runtime errors from opening or
        // decoding are caught as well, so every failure leaves source null for the check below.
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            source = BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            KReaderLog.error("CropImage: can not read " + getIntent().getData(), e);
        }
        // decodeStream also returns null for data that is not an image, so this one check covers
        // both a read failure and an unreadable file.
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            // Returning here keeps the listeners unset, so share() is never reached with a null
            // source.
            return;
        }
        ((ImageView) findViewById(R.id.crop_image)).setImageBitmap(source);
        findViewById(R.id.crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.crop_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
    }

    private void share() {
        Intent intent = getIntent();
        // A missing ratio extra defaults to 1, which keeps the full width or height.
        Bitmap cropped = crop(source, intent.getFloatExtra("cropDefaultWidthRatio", 1f),
                intent.getFloatExtra("cropDefaultHeightRatio", 1f));
        String creditTitle = intent.getStringExtra("mCreditTitle");
        if (creditTitle != null) {
            Bitmap logo = LayoutUtils.drawableToBitmap(ContextCompat.getDrawable(this, R.drawable.icon_logo_orange));
            Bitmap credit = new CreditImageUtil(this, logo, intent.getStringExtra("mCreditCopyright"), creditTitle).createCreditImage();
            cropped = stack(cropped, credit);
        }
        // The intent's Uri is used through its path as a plain file, and any file already at that
        // path is overwritten.
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            KReaderLog.error("CropImage: can not write " + output, e);
            // Returning before setResult leaves the result unchanged, and nothing is shared when
            // the file could not be written.
            return;
        }
        // A raw map is used because its values have mixed types: String[], int[], a boxed Float
        // and Strings.
        HashMap factor = new HashMap();
        factor.put("xhtml", intent.getStringArrayExtra("xhtml"));
        factor.put("pageNum", intent.getIntArrayExtra("pageNum"));
        factor.put("pageScale", intent.getFloatExtra("pageScale", 1f));
        // The flag is stored as the text "true" or "false", not as a Boolean.
        factor.put("omfFlag", String.valueOf(intent.getBooleanExtra("omfFlag", false)));
        // The share record's book and actions, as the viewer's other shares give them (ShareHelper.execShare's factor).
        factor.put("uuid", intent.getStringExtra("currentUuid"));
        factor.put("action1", getString(R.string.go_reading));
        factor.put("action2", getString(R.string.share));
        factor.put("action3", getString(R.string.copy_string));
        // The result is set before execShare because that call may finish this screen, after which
        // a result can no longer be set.
        setResult(RESULT_OK);
        ShareHelper.execShare(this, intent.getStringExtra("currentUuid"), intent.getStringExtra("productDetailPath"),
                intent.getStringExtra("bookName"), intent.getIntExtra("rating", 0), null,
                ShareHelper.getSharePictureFile(this), factor);
    }

    /** The centred part of the image, widthRatio by heightRatio of its size. */
    static Bitmap crop(Bitmap image, float widthRatio, float heightRatio) {
        // Math.max keeps each side at least 1, because createBitmap rejects a zero size. For
        // example, a 1000x800 image with ratios 0.5 and 0.75 gives a 500x600 crop.
        int width = Math.max(1, Math.round(image.getWidth() * widthRatio));
        int height = Math.max(1, Math.round(image.getHeight() * heightRatio));
        // Integer division centres the crop, and an odd leftover pixel falls to the right or
        // bottom. For example, width 1001 cut to 500 starts at x 250 and leaves 251 pixels on the
        // right.
        return Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
    }

    /** The credit image centred below the cropped image, on black. */
    private static Bitmap stack(Bitmap image, Bitmap credit) {
        // The canvas takes the wider of the two widths and the sum of the heights. For example, a
        // 500x600 crop and a 720x120 credit give 720x720, with the crop drawn at x 110.
        Bitmap result = Bitmap.createBitmap(Math.max(image.getWidth(), credit.getWidth()),
                image.getHeight() + credit.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The opaque black fill shows in the side gaps beside whichever bitmap is narrower.
        canvas.drawARGB(255, 0, 0, 0);
        canvas.drawBitmap(image, (result.getWidth() - image.getWidth()) / 2f, 0, null);
        // The top edge at the crop's height places the credit directly under it, with no gap.
        canvas.drawBitmap(credit, (result.getWidth() - credit.getWidth()) / 2f, image.getHeight(), null);
        return result;
    }
}
