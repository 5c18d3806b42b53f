/*
 * Supplies a practically endless list in which every row shows the same shelf background bitmap.
 * loadBackground builds that bitmap in one of two ways. If the selected skin's asset folder holds
 * the background file, the image is decoded and scaled so its width matches the screen. Otherwise
 * a screen-sized bitmap is filled with the skin's background color, read from the database. Rows
 * are inflated from one layout and bound to the shared bitmap, and loadBackground refreshes all of
 * them once done.
 */
package app.bookshelf.ui;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.db.DatabaseHelper;
import app.db.SkinSettingDao;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSkin;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

public class ShelfBackgroundAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Shared by every row; stays null until loadBackground has produced a bitmap.
     */
    private Bitmap background;
    /**
     * Screen size read once at construction; it sets the size of the color-fill bitmap.
     */
    private int width, height;

    static class BackgroundHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public BackgroundHolder(View view) {
            super(view);
            this.image = (ImageView) view.findViewById(R.id.background);
        }
    }

    public ShelfBackgroundAdapter(Context context) {
        super();
        this.context = context;
        this.width = LayoutUtils.getScreenWidth(this.context);
        this.height = LayoutUtils.getScreenHeight(this.context);
    }

    /**
     * Creates a full-screen ARGB bitmap and paints every pixel with the given color.
     */
    private Bitmap createColorBitmap(int color) {
        Bitmap bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        (new Canvas(bitmap)).drawColor(color);
        return bitmap;
    }

    /**
     * Checks by listing the directory and looking for an exact name match, without opening the
     * file.
     */
    public boolean assetExists(String directory, String fileName) {
        AssetManager assets = this.context.getAssets();
        List files = null;
        try {
            files = Arrays.asList(assets.list(directory));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return files.contains(fileName);
    }

    public void bindBackground(BackgroundHolder holder, int position) {
        // Position is ignored because all rows show the same image.
        holder.image.setImageBitmap(this.background);
    }

    public BackgroundHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_mylibrary_background, parent, false);
        return new BackgroundHolder(view);
    }

    /**
     * With shouldLoad false, the current bitmap is kept and only a refresh is sent.
     */
    public void loadBackground(boolean shouldLoad, String skinId) {
        InputStream stream = null;
        if (shouldLoad) {
            String backgroundPath = BookshelfSkin.getBackgroundPath(skinId);
            String skinPath = BookshelfSkin.getSkinPath(skinId);
            boolean hasBackgroundImage = this.assetExists(skinPath, BookshelfSkin.getBackgroundFileName());
            if (!hasBackgroundImage) {
                // No background image in the assets: fill with the skin's color instead
                SQLiteDatabase database = DatabaseHelper.getInstance(this.context).getWritableDatabase();
                // The stored color string goes to Color.parseColor, so it must be in a form that
                // method accepts, such as #RRGGBB.
                String color = new SkinSettingDao(database).findSetting(skinId).background;
                this.background = this.createColorBitmap(Color.parseColor(color));
            } else {
                try {
                    stream = this.context.getAssets().open(backgroundPath);
                    int screenWidth = LayoutUtils.getScreenWidth(this.context);
                    this.background = BitmapFactory.decodeStream(stream, null, new BitmapFactory.Options());
                    int bitmapWidth = this.background.getWidth();
                    // The scale is screen width over image width, rounded half-up to two decimals;
                    // 1080 over 720 gives 1.50, and 1080 over 1000 gives 1.08.
                    float ratio = (float) screenWidth / (float) bitmapWidth;
                    BigDecimal scaleValue = new BigDecimal(ratio);
                    int roundingMode = BigDecimal.ROUND_HALF_UP;
                    scaleValue = scaleValue.setScale(2, roundingMode);
                    float scale = (float) scaleValue.doubleValue();
                    Matrix matrix = new Matrix();
                    // The same factor on both axes keeps the aspect ratio, so the height follows
                    // the width.
                    matrix.postScale(scale, scale);
                    Bitmap source = this.background;
                    bitmapWidth = this.background.getWidth();
                    int bitmapHeight = this.background.getHeight();
                    // The decoded bitmap is replaced by a filtered, scaled copy.
                    this.background = Bitmap.createBitmap(source, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
                } catch (IOException e) {
                    // On a read failure the error is printed, and the finally block still closes
                    // the stream.
                    e.printStackTrace();
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }

        // Rebinds every row so it picks up the current bitmap.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The largest int value makes the list effectively endless, so the background repeats
        // however far the list scrolls.
        return Integer.MAX_VALUE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindBackground((BackgroundHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }
}
