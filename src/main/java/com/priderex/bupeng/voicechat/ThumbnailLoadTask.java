package com.priderex.bupeng.voicechat;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image asset off the main thread, no larger than it needs for its image view's layout
 * size, and adds it to the ImageCache. The view gets it only if its tag still names that asset,
 * so a view recycled for another asset meanwhile keeps its own.
 */
final class ThumbnailLoadTask extends AsyncTask<Void, Void, BitmapDrawable>
{
    private final ImageView target;
    private final String assetPath;

    ThumbnailLoadTask(ImageView target, String assetPath)
    {
        this.target = target;
        this.assetPath = assetPath;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params)
    {
        AssetManager assets = target.getContext().getAssets();
        // Layout params rather than measured size are used here, because this runs off the main
        // thread. Negative sizes (match or wrap) or no params leave inSampleSize at 1 and decode
        // at full size.
        ViewGroup.LayoutParams size = target.getLayoutParams();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass only fills outWidth and outHeight; no bitmap is allocated, and its
            // null result is ignored.
            options.inJustDecodeBounds = true;
            decode(assets, options);
            // Halve the decoded size while it stays at least the view's size.
            options.inSampleSize = 1;
            // For example, a 1000x800 image for a 200x150 view: 500x400 and 250x200 both pass,
            // 125x100 fails, so inSampleSize ends at 4.
            while (size != null && size.width > 0 && size.height > 0
                    && options.outWidth / (options.inSampleSize * 2) >= size.width
                    && options.outHeight / (options.inSampleSize * 2) >= size.height) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            // Opens the asset again, because the first pass's stream is already closed.
            Bitmap bitmap = decode(assets, options);
            if (bitmap == null) {
                return null;
            }
            BitmapDrawable drawable = new BitmapDrawable(target.getResources(), bitmap);
            // Cached even if the view has moved on to another asset, so a later bind of this path
            // can use it.
            ImageCache.getInstance(target.getContext()).addBitmap(assetPath, drawable);
            return drawable;
        } catch (IOException e) {
            e.printStackTrace();
            // A null result leaves the view as it was, since onPostExecute ignores it.
            return null;
        }
    }

    private Bitmap decode(AssetManager assets, BitmapFactory.Options options) throws IOException
    {
        try (InputStream in = assets.open(assetPath)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable)
    {
        if (drawable != null && assetPath.equals(target.getTag())) {
            target.setImageDrawable(drawable);
            // The tag is cleared so that another task still running for this path can no longer
            // set the view.
            target.setTag(null);
        }
    }
}
