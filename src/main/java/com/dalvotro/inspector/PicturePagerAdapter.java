/*
 * Shows a report comment's pictures as pager pages keyed by picture UUID: each page is an
 * ImageView tagged with its UUID, and the key the pager holds for a page is that UUID, not the
 * view. Views are kept in a five-entry LRU map and built on demand, and their bitmaps are loaded
 * through a bitmap cache created with 384. The page order is a list of UUIDs taken from the
 * Pictures; refresh, update, remove and updatePicture change that list or the views and then
 * notify the pager. Long clicks on any page are passed on to the registered listeners.
 */
package com.dalvotro.inspector;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalvotro.android.BitmapUtils;
import com.dalvotro.reporter.report.Report;
import com.dalvotro.reporter.report.ReportServiceHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class PicturePagerAdapter extends PagerAdapter implements OnLongClickListener
{
    protected ArrayList<OnLongClickListener> listenerList = new ArrayList<OnLongClickListener>();

    /**
     * An evicted view is rebuilt by getViewInternal when its page is built again, so the map
     * bounds memory but not the number of pages.
     */
    LruCache<UUID, ImageView> imageViews = new LruCache<UUID, ImageView>(5);
    ArrayList<UUID> picUUID;
    PictureBitmapCache cache;
    Context context;
    UUID parentUUID;

    public PicturePagerAdapter(Context context, Report.Pictures pics )
    {
        this.context = context;
        parentUUID = pics.getParentUUID();
        setPictures(pics);
        cache = new PictureBitmapCache(384);
    }
    public void addOnLongClickListener(OnLongClickListener listener ) {
        listenerList.add(listener);
    }
    public void removeOnLongClickListener(OnLongClickListener listener) {
        listenerList.remove(listener);
    }
    void fireOnLongClickListener(View v ) {
        // Iterates over a copy, so a listener can add or remove listeners while it is being called
        // without breaking the loop.
        OnLongClickListener[] toArray = listenerList.toArray(new OnLongClickListener[0]);
        for(OnLongClickListener listener : toArray ) {
            listener.onLongClick(v);
        }
    }
    private void setPictures(Report.Pictures pics) {
        picUUID = new ArrayList<UUID>();
        for( Report.Picture pic : pics ) {
            picUUID.add(pic.getUUID());
        }
    }
    /**
     * Returns the held view for the UUID, or builds one: long-clickable, reporting to this
     * adapter, and tagged with the UUID so that isViewFromObject and getItemPosition can map it
     * back. Its bitmap is requested from the cache. Any failure yields null.
     */
    private ImageView getViewInternal(UUID uuid) {
        ImageView v = null;
        try {
            v = imageViews.get(uuid);
            if ( null == v ) {
                v = new ImageView(context);
                v.setLongClickable(true);
                v.setOnLongClickListener(this);
                v.setTag(uuid);
                cache.loadAbstractBitmap(uuid,v);
                imageViews.put(uuid,v);
            }

        } catch ( Exception ex ) {
            ex.printStackTrace();
            v = null;
        }
        return v;
    }
    public UUID getPictureUUID(int pos) {
        return picUUID.get(pos);
    }
    /**
     * Reloads the UUID list from the comment whose UUID came from the pictures at construction. If
     * that lookup fails, the old list stays, yet the pager is still notified.
     */
    public void refresh() {
        try {
            Report.Comment comment = ReportServiceHandler.getInstance().getReport().findComment(parentUUID);
            Report.Pictures pics = comment.getPictures();
            setPictures(pics);
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    /**
     * Drops the stale bitmap and, if the view is still in the LRU map, loads the new one into it;
     * an evicted view picks it up when rebuilt.
     */
    public void update( Report.Picture pic ) {
        cache.remove(pic.getUUID());
        ImageView imageView = imageViews.get(pic.getUUID());
        // update the image view that was in use for this picture
        if ( null != imageView ) {
            cache.loadAbstractBitmap(pic.getUUID(),imageView);
        }
        notifyDataSetChanged();
    }
    /**
     * Forgets the picture's cached bitmap, its held view and its UUID entry; the entry is removed
     * by value, so later pages shift down one position.
     */
    public void remove( Report.Picture pic ) {
        cache.remove(pic.getUUID());
        imageViews.remove(pic.getUUID());
        picUUID.remove(pic.getUUID());
        notifyDataSetChanged();
    }
    /**
     * Takes a page view or its UUID key and returns its current index, or POSITION_NONE so the
     * pager drops pages whose picture is gone. With UUIDs [A, B, C] and B removed, C reports 1 and
     * B reports POSITION_NONE.
     */
    public int getItemPosition(Object object) {
        Object o = object;
        if  ( object instanceof ImageView ) {
            ImageView v = (ImageView) object;
            o = v.getTag();
        }
        int ndx = picUUID.indexOf(o);
        if ( -1 == ndx ) {
            ndx = POSITION_NONE;
        }
        return ndx;
    }
    public int getPosition(Object object) {
        Object o = object;
        if  ( object instanceof ImageView ) {
            ImageView v = (ImageView) object;
            o = v.getTag();
        }
        int ndx = picUUID.indexOf(o);
        if ( -1 == ndx ) {
            ndx = POSITION_NONE;
        }
        return ndx;
    }
    @Override
    public int getCount() {
        int count = 0;
        try {
            count = picUUID.size();
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
        return count;
    }

    /**
     * Adds the built or reused view to the container and returns its UUID tag as the page key.
     * When no view could be made, it adds nothing and returns null.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object o = null;
        ImageView v = null;
        try {
            UUID uuid = picUUID.get(position);
            v = getViewInternal(uuid);
            o = v;
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
        if ( null != o ) {
            container.addView(v);
            o = v.getTag();
        }
        return o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // A null key is a page that instantiateItem could not build; nothing was added for it.
        if ( null == object ) {
            return;
        }
        // Looks the view up by key first; if the LRU map has already evicted it, the container is
        // searched for the child carrying that UUID tag.
        View v = imageViews.get((UUID)object);
        if ( null == v ) {
            v = container.findViewWithTag(object);
        }
        container.removeView(v);
        imageViews.remove((UUID)object);
        // Told after the pager's own pass is over: telling it from within its pass would run its
        // update again while it walks its pages.
        container.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Scales the picture's image with 384 and sets it straight onto its view, creating and holding
     * a view if none exists. This skips the bitmap cache and adds the view to no container.
     */
    public void updatePicture( Report.Picture pic ) {
        try {
            ImageView v = imageViews.get(pic.getUUID());
            if ( null == v ) {
                v = new ImageView(context);
                imageViews.put(pic.getUUID(),v);

                v.setLongClickable(true);
                v.setOnLongClickListener(this);
            }
            v.setImageBitmap( BitmapUtils.scale(pic.getImage().getNativeImg(),384) );
            v.setTag(pic.getUUID());
        } catch (IOException e) {
            e.printStackTrace();
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }

        notifyDataSetChanged();
    }
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches when its view's tag equals the UUID key; a null key matches nothing.
        return null != object && ((UUID)object).equals(view.getTag());
    }

    @Override
    public boolean onLongClick(View v) {
        fireOnLongClickListener(v);
        return false;
    }

}
