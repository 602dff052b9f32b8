/*
 * Fetches one image on a background thread and decodes it to a Bitmap. On the UI thread it then
 * sets the bitmap on the ImageView and stores it in a process-wide LRU cache, which callers check
 * through checkBitmapCache to skip the download. With a TaskTracking, the result is dropped unless
 * the tracker's current index still equals the index the task was created with, so a view now
 * showing another item does not get an old image.
 */
package com.fenrotor.roblox_client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the image at the URL it is executed with into an ImageView, caching it under its key.
 */
public class ImageViewHttpLoader extends AsyncTask<String, Void, Bitmap> {
	private static final String TAG = "roblox.imageloader";

	public interface TaskTracking {
		int getCurrentIndex();
		void setDone(AsyncTask task);
	}

	/**
	 * With the default sizeOf, LruCache counts entries. It holds up to 256 bitmaps whatever their
	 * size and evicts the least recently used.
	 */
	private static final LruCache<String, Bitmap> sBitmapCache = new LruCache<String, Bitmap>(256);

	private ImageView mImageView;
	private String mCacheKey;
	private TaskTracking mTracking;
	private int mIndex;

	public ImageViewHttpLoader(ImageView imageView, String cacheKey) {
		// No tracking and index -1, so onPostExecute skips the index check.
		this(imageView, cacheKey, null, -1);
	}

	public ImageViewHttpLoader(ImageView imageView, String cacheKey, TaskTracking tracking, int index) {
		mImageView = imageView;
		mCacheKey = cacheKey;
		mTracking = tracking;
		mIndex = index;
	}

	public static Bitmap checkBitmapCache(String cacheKey) {
		return sBitmapCache.get(cacheKey);
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.setRequestProperty("User-Agent", RobloxSettings.userAgent());
			InputStream in = connection.getInputStream();
			try {
				// decodeStream returns null for data it cannot decode, and onPostExecute treats
				// that like a failed request.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, urls[0] + " failed: " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (mTracking != null) {
			if (mTracking.getCurrentIndex() != mIndex) {
				return; // The view has moved on to another game.
			}
			// Only tasks whose result still applies are reported done; a dropped task never
			// reports.
			mTracking.setDone(this);
		}
		if (bitmap == null) {
			return;
		}
		// A null key still shows the image but caches nothing.
		if (mCacheKey != null) {
			sBitmapCache.put(mCacheKey, bitmap);
		}
		mImageView.setImageBitmap(bitmap);
	}
}
