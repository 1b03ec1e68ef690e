/*
 * Keeps decoded report pictures in a memory cache keyed by picture UUID and fills ImageViews from
 * it. loadAbstractBitmap shows a cached bitmap at once. Otherwise it shows a loading icon and
 * starts a background task that fetches the picture from the shared report at this cache's scale,
 * caches it, and then sets it on the view.
 */
package com.dalvotro.inspector;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.dalvotro.android.BitmapUtils;
import com.dalvotro.inspector_core.R;
import com.dalvotro.reporter.report.AbstractBitmap;
import com.dalvotro.reporter.report.Report;
import com.dalvotro.reporter.report.ReportServiceHandler;

import java.io.IOException;
import java.util.UUID;

public class PictureBitmapCache {
	
	LruCache<UUID, Bitmap> cache;

    /**
     * Heap limit in kilobytes, matching the kilobyte units that sizeOf returns. A 64 MB limit
     * gives 65536, so cacheSize is 8192.
     */
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

    // Use 1/8th of the available memory for this memory cache.
    final int cacheSize = maxMemory / 8;
    /**
     * Passed to Picture.getImage for every background load, so every bitmap this cache loads uses
     * this scale.
     */
    int scale;
	
	PictureBitmapCache(int scale) {
		this.scale = scale;
        cache = new LruCache<UUID, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(UUID key, Bitmap bitmap) {
                return BitmapUtils.byteSizeOf(bitmap) / 1024;
            }
        };
	}

	
	public void addAbstractBitmap(UUID key, AbstractBitmap bitmap) {
	    // An existing entry for the key is kept rather than replaced.
	    if (getBitmap(key) == null) {
	        cache.put(key, bitmap.getNativeImg());
	    }
	}

	public Bitmap getBitmap(UUID key) {
	    return cache.get(key);
	}
	
	public void loadAbstractBitmap(UUID pictureUUID, ImageView imageView) {
	    final Bitmap bitmap = getBitmap(pictureUUID);
	    if (bitmap != null) {
            imageView.setScaleType(ScaleType.FIT_CENTER);
            imageView.setImageBitmap(bitmap);
	    } else {
            imageView.setScaleType(ScaleType.CENTER);
            imageView.setImageResource(R.drawable.ic_loading);
	        // Starts a new task on each call, even if one for the same UUID is still running.
	        AbstractBitmapWorkerTask task = new AbstractBitmapWorkerTask(imageView);
	        task.execute(pictureUUID);
	    }
	}
	
    class AbstractBitmapWorkerTask extends AsyncTask<UUID, Void, Bitmap> {
        ImageView imageView;
        
        AbstractBitmapWorkerTask(ImageView imageView){
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(UUID... params) {
            // Get image from report
            UUID imageKey = params[0];
            Report.Picture pic = ReportServiceHandler.getInstance().getReport().findPicture(imageKey);
            AbstractBitmap bitmap = null;
            try {
                bitmap = pic.getImage(scale);
                addAbstractBitmap(imageKey, bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failed load returns null, and onPostExecute then leaves the loading icon in place.
            return bitmap != null ? bitmap.getNativeImg() : null;
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                imageView.setScaleType(ScaleType.FIT_CENTER);
                imageView.setImageBitmap(result);
            }
            super.onPostExecute(result);
        }
        
    }

    public Bitmap remove(UUID key) {
        return cache.remove(key);
    }
}
