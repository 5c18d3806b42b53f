/*
 * Binds a list of skin entries to rows showing the skin id, name, description, a checked mark and,
 * for bundled skins, a thumbnail read from the app's assets. Each item is a Map whose "skin" entry
 * supplies the id, name and description, whose "isChecked" entry drives the mark and whose
 * "isBundle" entry decides whether the thumbnail is loaded. getView reuses or inflates the row and
 * lets subclasses adjust it through onBindItemView. It then fills the text, swapping in resource
 * strings when BuildVariant.isThBuild() is true, and finally decodes the thumbnail, downsampling
 * it when it exceeds the image view's size.
 */
package app.bookshelf.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.db.SkinDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.RoundedCornerImageView;

import util001.framework.init.AppStrings;

public class SkinListAdapter extends SimpleAdapter {
    /**
     * Kept so getView can read each item by position; every element must be a Map, as getView
     * casts it.
     */
    protected final List items;
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Layout inflated for rows that are not recycled; it must contain every view id getView looks
     * up.
     */
    private final int layoutRes;

    public SkinListAdapter(Context context, List data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.layoutRes = resource;
        this.items = data;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Opens the bundled thumbnail at skins/v2/skinId/bookshelf_thumbnail.png in assets; the
     * isLarge flag does not change the path, and a missing asset surfaces as an IOException.
     */
    private InputStream openSkinThumbnail(boolean isLarge, String skinId) throws IOException {
        return this.context.getAssets().open("skins/v2/" + skinId + "/bookshelf_thumbnail.png");
    }

    /**
     * Empty hook called by getView before any field is filled; anything a subclass sets here on
     * the id, name, description or checked views is then overwritten.
     */
    protected void onBindItemView(int position, View row, ViewGroup parent) {
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        int nameId;
        int descId;
        // Only a null row is inflated, with no parent, so a recycled row keeps the values from its
        // previous position until they are overwritten below.
        if (row == null) {
            row = this.inflater.inflate(this.layoutRes, (ViewGroup) null);
        }
        onBindItemView(position, row, parent);
        // Expects a "skin" entry of type SkinDao.SkinInfo; a missing entry fails at map.id with a
        // NullPointerException.
        SkinDao.SkinInfo map = (SkinDao.SkinInfo) ((Map) this.items.get(position)).get("skin");
        SkinDao.SkinDetail skinEx = (SkinDao.SkinDetail) ((Map) this.items.get(position)).get("skinEx");
        TextView thumbnailTextView = (TextView) row.findViewById(R.id.skin_list_item_id);
        thumbnailTextView.setText(map.id);
        TextView thumbnailTextView2 = (TextView) row.findViewById(R.id.skin_list_item_name);
        thumbnailTextView2.setText(map.name);
        // Localized skin texts are only looked up on this build variant
        if (BuildVariant.isThBuild()) {
            // getIdentifier returns 0 when no such string exists; for example, id "blue" looks up
            // skins_v2_blue_name, and if that is absent the name from the skin record stays and an
            // error is logged.
            nameId = this.context.getResources().getIdentifier("skins_v2_" + map.id + "_name", "string", this.context.getPackageName());
            if (nameId != 0) {
                thumbnailTextView2.setText(this.context.getString(nameId));
            } else {
                KReaderLog.error("skin name not found in localization resource file (skins.xml) id:" + map.id);
            }
        }
        TextView thumbnailTextView3 = (TextView) row.findViewById(R.id.skin_list_item_description);
        thumbnailTextView3.setText(map.description);
        if (BuildVariant.isThBuild()) {
            descId = this.context.getResources().getIdentifier("skins_v2_" + map.id + "_description", "string", this.context.getPackageName());
            if (descId != 0) {
                thumbnailTextView3.setText(this.context.getString(descId));
            } else {
                KReaderLog.error("skin name not found in localization resource file (skins.xml) id:" + map.id);
            }
        }
        // Unboxing means a missing "isChecked" entry throws a NullPointerException here.
        Boolean isChecked = (Boolean) ((Map) this.items.get(position)).get("isChecked");
        // INVISIBLE keeps the mark's space, so row content does not shift.
        if (isChecked.booleanValue()) {
            row.findViewById(R.id.skin_checked).setVisibility(View.VISIBLE);
        } else {
            row.findViewById(R.id.skin_checked).setVisibility(View.INVISIBLE);
        }
        RoundedCornerImageView img = (RoundedCornerImageView) row.findViewById(R.id.skin_list_item_bookshelf_thumb);
        // A missing "isBundle" entry throws at toString; any value whose text differs from
        // AppStrings.BUNDLED returns the row without touching the image or the mask, so a recycled
        // row can still show its earlier thumbnail.
        String isBundle = ((Map) this.items.get(position)).get("isBundle").toString();
        if (!AppStrings.BUNDLED.equals(isBundle)) {
            return row;
        }
        // Target size comes from the image view's layout params and must be a positive pixel size;
        // a 0 makes the integer division below throw ArithmeticException.
        int w = img.getLayoutParams().width;
        int h = img.getLayoutParams().height;
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream in = null;
        try {
            try {
                in = openSkinThumbnail(true, map.id);
                // A bounds-only pass fills outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);
                // That pass consumed the stream, so it is closed and the asset is reopened for the
                // real decode.
                in.close();
                in = openSkinThumbnail(true, map.id);
                Bitmap bitmap = null;
                // The scale factor is the larger of the height and width ratios, computed with
                // integer division before Math.floor; for example, a 300x200 image for a 100x100
                // view gives 3 and 2, so inSampleSize is 3, while 150x90 gives 1 and 0 and decodes
                // at full size.
                if (options.outHeight > h || options.outWidth > w) {
                    double factor = Math.floor(options.outHeight / h);
                    double widthRadio = Math.floor(options.outWidth / w);
                    double factor2 = factor > widthRadio ? factor : widthRadio;
                    options = new BitmapFactory.Options();
                    options.inPurgeable = true;
                    options.inSampleSize = (int) factor2;
                    options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                } else {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                BitmapDrawable drawable = (BitmapDrawable) img.getDrawable();
                // Replaces whatever bitmap a recycled row was still showing.
                img.setImageBitmap(null);
                img.setImageBitmap(bitmap);
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        if (KReaderLog.enabled) {
                            KReaderLog.info("failed to close sream", e);
                        }
                    }
                }
            } catch (IOException e2) {
                // A missing or unreadable asset is only logged; the row keeps its current image,
                // and the mask below is still hidden.
                if (KReaderLog.enabled) {
                    KReaderLog.error("failed to open skin image", e2);
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e3) {
                        if (KReaderLog.enabled) {
                            KReaderLog.info("failed to close sream", e3);
                        }
                    }
                }
            }
        } catch (Throwable th) {
            // Any other throwable, such as the ArithmeticException above or a decode error, still
            // closes the stream before being rethrown to the caller.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e4) {
                    if (KReaderLog.enabled) {
                        KReaderLog.info("failed to close sream", e4);
                    }
                }
            }
            throw th;
        }
        // Reached after a successful decode or a logged IOException, but never for non-bundled
        // skins, which returned earlier.
        row.findViewById(R.id.skin_list_thumb_mask).setVisibility(View.INVISIBLE);
        return row;
    }
}
