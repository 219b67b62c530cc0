/*
 * Fetches a bitmap off the main thread and sets it on the given view. doInBackground opens the URL
 * and decodes its stream; onPostExecute runs on the main thread and applies the result there.
 */
package com.prilarel.vrstore.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import timber.log.Timber;

/**
 * Loads the image at a URL into an ImageView; a load that fails leaves the view's own image.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    private ImageView mImageView;

    public DownloadImageTask(ImageView imageView) {
        mImageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only urls[0] is read; any further URLs passed to execute are ignored.
        try (InputStream in = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Timber.e("load image %s failed: %s", urls[0], e);
            // decodeStream also returns null for bytes it cannot decode, so such a load takes the
            // same path as an error.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            mImageView.setImageBitmap(bitmap);
        }
    }
}
