/*
 * Abstract base for report fragments. It keeps the item's position in the report's expandable list
 * (section, subsection, item) and its UUID, saves them to the instance-state bundle and restores
 * them when the view state is restored. onPause calls saveItem and onResume calls loadItem, so
 * each subclass writes its views back on leaving and refreshes them on return. It also offers
 * helpers to redraw the view, decode a downsampled bitmap and pick an icon size from screen
 * density.
 */
package com.dalvotro.inspector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.util.DisplayMetrics;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.UUID;

public abstract class ReportFragment extends SherlockFragment {

	protected int sectionPos; // the position of room/exterior/other section in Expandable List View
	protected int subsectionPos; // the position of item (room) group in Expandable List View
	protected int itemPos; // the position of item in Expandable List View
	
	protected UUID uuid; // UUID of real report item
	
	public void setReportPath(int sectionPos, int subsectionPos, int itemPos) {
		this.sectionPos = sectionPos;
		this.subsectionPos = subsectionPos;
		this.itemPos = itemPos;
	}
	
	public void setUUID(UUID uuid) { // UUID of real report item
		this.uuid = uuid;
	}
	
	UUID getUUID() {
		return this.uuid;
	}
	
    @Override
	public void onPause() {
		super.onPause();
		
		saveItem();
	}
	
	public abstract boolean saveItem();

	@Override
    public void onSaveInstanceState(Bundle outState) {

    	if (outState != null) {
    		outState.putInt("SECTION_POSITION", sectionPos);
    		outState.putInt("SUBSECTION_POSITION", subsectionPos);
    		outState.putInt("ITEM_POSITION", itemPos);

    		// The UUID is stored only when set; on restore, a missing entry leaves the current
    		// uuid as it is.
    		if (uuid != null) {
    			outState.putParcelable("UUID", new ParcelUuid(uuid));
    		}
    	}

    	super.onSaveInstanceState(outState);
    }
	
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
    	
    	if (savedInstanceState != null) {
    		
    		sectionPos = savedInstanceState.getInt("SECTION_POSITION");
    		subsectionPos = savedInstanceState.getInt("SUBSECTION_POSITION");
    		// Missing position keys read as 0.
    		itemPos = savedInstanceState.getInt("ITEM_POSITION", 0);

    		ParcelUuid puuid = savedInstanceState.getParcelable("UUID");
    		if (puuid != null) {
    			uuid = puuid.getUuid();
    		}
    	}
    	
    	super.onViewStateRestored(savedInstanceState);
    }

    @Override
	public void onResume() {
		super.onResume();

		loadItem();
	}
	
	public abstract void loadItem();
	
	public void redraw() {
		getView().invalidate();
		getView().requestLayout();
	}
	
	public Bitmap makeBitmap(String path) {
        
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 decodes at a quarter of the width and height, so a 2000x1000 file
        // comes back as 500x250, one sixteenth of the pixels.
        options.inSampleSize = 4; // 1/4 parts
		return BitmapFactory.decodeFile(path, options);
    }
	
	public int getIconSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int iconSize;
		
		// Known density buckets map to sizes 36, 48, 72 and 96; any other density, such as one
		// above xhigh, falls to 32.
		switch (metrics.densityDpi) {

		case (DisplayMetrics.DENSITY_LOW):
			iconSize = 36; 
			break;
		case (DisplayMetrics.DENSITY_MEDIUM):
			iconSize = 48; 
			break;
		case (DisplayMetrics.DENSITY_HIGH):
			iconSize = 72; 
			break;
		case (DisplayMetrics.DENSITY_XHIGH):
			iconSize = 96; 
			break;
		
		default:
			iconSize = 32; 
			break;
		
		}
		
		return iconSize;
	}


}
