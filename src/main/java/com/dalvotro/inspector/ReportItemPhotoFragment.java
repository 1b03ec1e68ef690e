/*
 * A screen of a report's item that shows the item's pictures in a swipeable pager and lets the
 * user add, draw, edit, rotate, flip and delete them. The item is resolved from a UUID, a given
 * item or section/subsection/item positions, and its comment's pictures back a
 * PicturePagerAdapter. Camera, gallery and drawing results come back through onActivityResult,
 * where images are decoded, stored on the report's pictures and the adapter refreshed. Each change
 * fires a "DIRTY" property change to registered listeners.
 */
package com.dalvotro.inspector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalvotro.android.ImageSourceUtils;
import com.dalvotro.android.ResourcesUtils;
import com.dalvotro.drawing.DrawingActivity;
import com.dalvotro.inspector_core.R;
import com.dalvotro.main.Exceptions;
import com.dalvotro.main.PropertyChangeHandler;
import com.dalvotro.reporter.report.AbstractBitmap;
import com.dalvotro.reporter.report.Report;
import com.dalvotro.reporter.report.ReportServiceHandler;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Acts as its own page-change listener, to keep the "n of m" counter current, and as the
 * long-click listener for each picture, to open the picture options menu.
 */
public class ReportItemPhotoFragment extends ReportFragment implements PropertyChangeHandler.PropertyChangeInterface
        , ViewPager.OnPageChangeListener, View.OnLongClickListener {
	
	/**
	 * Holds the listeners added through addPropertyChangeListener; every image change fires
	 * "DIRTY" through it.
	 */
	PropertyChangeHandler prop_change = new PropertyChangeHandler();
	/**
	 * Never assigned, so it keeps Java's default of 0; the camera and gallery both use it, so both
	 * results reach the same branch of onActivityResult.
	 */
	static int CHOOSER_IMAGE_REQUEST_CODE;
	/**
	 * Request codes that tell onActivityResult whether a drawing result replaces an existing
	 * picture or adds a new sketch.
	 */
	static int DRAW_ON_PICTURE = 0xBEEF;
	static int DRAW_ON_SKETCH = 0xFEED;

	/**
	 * Opens the camera or gallery for this fragment and later turns the returned Intent into
	 * picture data.
	 */
	ImageSourceUtils imageSource = new ImageSourceUtils(this);
	
	View view = null;
	ViewPager viewPager;
	ImageButton imageGallery;
	ImageButton takePhoto;
	TextView tv = null;
	TextView tvBread = null;
	PicturePagerAdapter adapter;
	
	/**
	 * Resolved lazily: loadItem and the result branches fall back to the UUID or to the stored
	 * positions when this is still null.
	 */
	Report.Item item;

	/**
	 * Refreshes the pager when a message with a data Bundle arrives; it is handed to
	 * PictureSourceHandler in the camera/gallery result path.
	 */
	Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			if (b != null) {
				if (adapter != null)
					adapter.refresh();
			}
		};
	};
	/**
	 * Read once per creation; when true the camera is told to save its image in public storage
	 * before opening.
	 */
	boolean publicPhoto;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The preference is read from the product-named private preferences, defaulting to true
		// when it was never set.
		Context context = this.getActivity();
		SharedPreferences prefs = context.getSharedPreferences(InspectorUtils.getProduct(), Context.MODE_PRIVATE);		
		publicPhoto = prefs.getBoolean("pref.photo.public",true);		
		super.onCreate(savedInstanceState);
		
	}
    @Override	
    public void onDetach() {
    	// Unregisters from the adapter and drops it, so a later loadItem must build a fresh
    	// adapter.
    	if (adapter != null) {
    		adapter.removeOnLongClickListener(this);
    		adapter = null;
    	}
    	super.onDetach();
    }
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	
    }
    
    /**
     * Uses the given item directly instead of looking it up; any failure, including a null item,
     * is only logged.
     */
    public void setItem(Report.Item item) {
    	
    	try {
    		super.setUUID(item.getUUID());
    		this.item = item;    		
    		loadItem();
    	} catch (Exception e) {
    		Exceptions.printStackTrace(e);
    	}
    }
    
    /**
     * Looks the item up in the current report by UUID before reloading, replacing any item set
     * earlier.
     */
    @Override
    public void setUUID(UUID uuid) {
    	super.setUUID(uuid);
    	item = ReportServiceHandler.getInstance().getReport().findItem(uuid);
    	loadItem();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_report_item_photos,
                container, false);
        
        viewPager = (ViewPager) view.findViewById(R.id.imagePager1);
        // The adapter may still be null here if no item was loaded yet; loadItem sets it on the
        // pager later.
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        // Fills the counter text for the first page right after the view exists.
        onPageSelected(0);
        
        ImageButton button = (ImageButton)view.findViewById(R.id.imageButton1);
        // The camera button is hidden on devices without a camera, so its listener is only
        // installed when one exists.
        if (InspectorUtils.hasCamera(this.getActivity()) == false) {
        	button.setVisibility(View.GONE);        	
        } else {
	        button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Timestamp-based name, e.g. "IMG" followed by the current milliseconds,
						// keeps each capture's file name distinct.
						if (publicPhoto) {
							imageSource.saveImageTo(ImageSourceUtils.StorageOption.DEFAULT_PUBLIC
									,InspectorUtils.getStorageFolderName()
									,"IMG" + Calendar.getInstance().getTimeInMillis());
						}					
						imageSource.openCamera(CHOOSER_IMAGE_REQUEST_CODE);
					} catch (ImageSourceUtils.PermissionNotFoundException e) {
						Exceptions.printStackTrace(e);
					} catch (ImageSourceUtils.SDCardNotFoundException e) {
						Exceptions.printStackTrace(e);
					} catch (Exception e) {
						Exceptions.printStackTrace(e);
					}
				}
			});
        }   
        // Gallery picks use the same request code as the camera, so both are handled by the
        // chooser branch.
        ImageButton button1 = (ImageButton)view.findViewById(R.id.imageButton2);
        button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {	
					imageSource.openGallery(ReportItemPhotoFragment.
							CHOOSER_IMAGE_REQUEST_CODE);
					
				} catch (Exception e) {
					
				}
			}
		});	
        
        // Starts an empty drawing; its result is added as a new picture in the DRAW_ON_SKETCH
        // branch.
        button = (ImageButton)view.findViewById(R.id.imageButton3);
        button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(), DrawingActivity.class);
				startActivityForResult(intent,
						ReportItemPhotoFragment.DRAW_ON_SKETCH);				
			}
		});
        tv = (TextView)view.findViewById(R.id.textView1);         
        tvBread = (TextView)view.findViewById(R.id.TextView01);
        
        return view;
    }
	/**
	 * Reports success without writing anything; pictures are saved as each one changes.
	 */
	@Override
	public boolean saveItem() {		
		return true;
	}
	
	@Override
	public void loadItem() {
		try {
			// Resolution order: an already set item wins, then the UUID, then the section,
			// subsection and item positions.
			if (this.item == null) {
				if (uuid == null) {
					item = ReportServiceHandler.getInstance().getReport()
							.getSection(sectionPos).getSubSections()
							.get(subsectionPos).getItems()
							.get(itemPos);
				} else {
					if(uuid != null)
					item = ReportServiceHandler.getInstance().getReport()
							.findItem(uuid);
				}
			}
			Report.Comment comment = item.getComment();
			Report.Pictures pics = comment.getPictures();
			
			// A new adapter is built on every load and reattached to the pager only if the view
			// already exists.
			adapter = new PicturePagerAdapter(getActivity(),pics);
			adapter.addOnLongClickListener(this);
			if (viewPager != null) {        
				viewPager.setAdapter(adapter);
				viewPager.setCurrentItem(0);
				// Resets to the first page so the counter matches the new picture list.
				onPageSelected(0);
			}
			if (tv != null && item != null) {
				String path = InspectorUtils.buildItemBreadcrumb(item);
				tvBread.setText(path);
			}
		} catch (Exception e) {
			Exceptions.printStackTrace(e);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A cancelled activity may return no data
		if (data != null && data.getExtras() != null) {
			// Positions missing from the extras read as 0, so the fallback lookup then lands on
			// the first section, subsection or item.
			this.sectionPos = data.getExtras().getInt("SECTION_POSITION");
	        this.subsectionPos = data.getExtras().getInt("SUBSECTION_POSITION");
	        this.itemPos = data.getExtras().getInt("ITEM_POSITION",0);
		}
		// Result of editing an existing picture, started from the long-click menu with the
		// picture's UUID and position.
		if(DRAW_ON_PICTURE == requestCode && resultCode == Activity.RESULT_OK) {
			final ParcelUuid uuid = data.getParcelableExtra("PictureUUID");
			final int pos = data.getIntExtra("PicturePos", -1);
			// The picture is looked up on the calling thread; the background task only decodes and
			// stores.
			final Report.Picture pic = ReportServiceHandler.getInstance().getReport().findPicture(uuid.getUuid());
			
			AsyncTask<Object,Void,Void> task = new AsyncTask<Object, Void, Void>() {

				@Override
				protected Void doInBackground(Object... params) {
					// Parameters must be passed to execute in this exact order: Uri, Picture,
					// position, Context.
					Uri uri = (Uri)params[0];
					Report.Picture pic = (Report.Picture)params[1];
					int pos = (Integer)params[2];
					Context context = (Context)params[3];
					
					try
                    {
                        InputStream is = context.getContentResolver().openInputStream(uri);
                        System.gc();

                        // The drawing's full-size output is decoded, wrapped and written back into
                        // the same picture, replacing its image.
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        AbstractBitmap ab = new AbstractBitmap(bmp);

                        try {
                        	pic.setImage(ab);
	                        pic.save();
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();                  
                    }					
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					if (adapter != null) {
						// Runs on the main thread after decoding, so the pager and listeners see
						// the saved image.
						adapter.updatePicture(pic);
						prop_change.firePropertyChangeEvent("DIRTY",false,true);
					}
				}
			};
			task.execute(data.getData(),pic, pos,this.getActivity().getApplicationContext());			
		}
		
		// Result of a new sketch: the drawing is decoded and appended to the item's pictures as a
		// new picture.
		if(DRAW_ON_SKETCH == requestCode && resultCode == Activity.RESULT_OK) {
			AsyncTask<Object,Void,String> task = new AsyncTask<Object, Void, String>() {
				Report.Picture pic;
				@Override
				protected String doInBackground(Object... params) {
					Uri uri = (Uri)params[0];
					Context context = (Context)params[1];

					try
                    {												
                        System.gc();
                         
                        // Unlike the edit path, this decode also scales the bitmap.
                        Bitmap bmp = ImageSourceUtils
                        		.decodeAndScaleBitmap(context,uri);
                        
                        try
                        {
                        	if (item == null) {
                        		item = ReportServiceHandler.getInstance().getReport()
                        				.getSection(sectionPos).getSubSections()
                        				.get(subsectionPos).getItems()
                        				.get(itemPos);
                        	}
                        	Report.Comment comment = item.getComment();
                        	Report.Pictures pics = comment.getPictures();
                        	
                        	AbstractBitmap ab = new AbstractBitmap(bmp);
                            // The added picture is kept in the task field; errors while adding are
                            // only printed and still yield a null result.
                            pic = pics.add(ab);
                        }
                        catch(Exception e)
                        {
                        	 e.printStackTrace();
                        	 						
                        }
                       
						return null;
                    }
                    catch(FileNotFoundException e)
                    {
                        e.printStackTrace();
                        
                        // A non-null result carries the error message and makes onPostExecute skip
                        // the refresh.
                        return e.getMessage();                     	
                    }					
				}

				@Override
				protected void onPostExecute(String result) {
					if (result == null) {
						if (adapter != null) {
							adapter.refresh();
							// Recomputes the counter for the current page, since the picture count
							// grew.
							onPageSelected(viewPager.getCurrentItem());
							prop_change.firePropertyChangeEvent("DIRTY", false,true);
						}
					}
					super.onPostExecute(result);
				}				
			};
			task.execute(data.getData(),this.getActivity().getApplicationContext());
		}
		
		// Handles both camera and gallery results, since both share this request code.
		if (requestCode == CHOOSER_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			try {										
				if (item == null) {
					item = ReportServiceHandler.getInstance().getReport()
							.getSection(sectionPos).getSubSections()
							.get(subsectionPos).getItems()
							.get(itemPos);
				}
				System.gc();
				Report.Comment comment = item.getComment();
				Report.Pictures pics = comment.getPictures();
				// PictureSourceHandler gets the item's pictures and _handler, which refreshes the
				// adapter once it sends a message with data.
				imageSource.onActivityResult(this.getActivity(), data, new PictureSourceHandler(pics,_handler));
					
				// Fired right after handing the result over, without waiting for the handler's
				// refresh.
				prop_change.firePropertyChangeEvent("DIRTY", false,true);            							
			} catch (Exception e) {
				Exceptions.printStackTrace(e);
			}
		}
	}
	
	  
	@Override
	public void onPageScrollStateChanged(int state) {
		
		
	}
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
		
	}
	/**
	 * The counter's format is taken from the layout text the first time a page is selected and
	 * reused afterwards.
	 */
	String format = null;
	@Override
	public void onPageSelected(int position) {
		if (view != null) {
			TextView tv = (TextView)view.findViewById(R.id.textView1); 
			if (format == null) {		
				format = tv.getText().toString();
			} 	
			int count = 0;
			if (adapter != null) {
				count = adapter.getCount();
			}
			// With pictures the counter is one-based, e.g. page 0 of 3 shows 1 and 3; with none it
			// shows 0 and 0.
			if (count > 0) {
				tv.setText(String.format(format,position+1,count));
			} else {
				tv.setText(String.format(format,position,count));
			}
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {	
		super.onActivityCreated(savedInstanceState);
		
	}
	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// Listeners receive the "DIRTY" events fired after pictures change.
		prop_change.addPropertyChangeListener(listener);		
	}
	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		prop_change.removePropertyChangeListener(listener);
		
	}
	
	@Override
	public boolean onLongClick(final View v) {
		// The menu entries come from a resource array keyed by string resource id.
		final Map<Integer,CharSequence> commands = ResourcesUtils
				.getTextArrayMap(this.getActivity().getResources(), R.array.picture_options);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle("Picture");
		builder.setItems(commands.values().toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The chosen row index is matched to the key at the same index of the map's key
				// set, so the option ids line up with the shown labels.
				Integer id = (Integer)commands.keySet().toArray()[which];
				
				// Finds which picture the long-pressed view belongs to; a view no longer in the
				// adapter ends the handling.
				int pos = adapter.getPosition(v);
				
				if (pos == PicturePagerAdapter.POSITION_NONE) {
					return;
				}
				
				
				if (R.string.menu_pic_edit == id.intValue()) {
					
					UUID picUUID = adapter.getPictureUUID(pos);	
					
					Report.Picture pic = ReportServiceHandler.getInstance().
							getReport().findPicture(picUUID);
		            			            
		            AbstractBitmap bmp = null;
					try {
						bmp = pic.getImage();						
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if (bmp != null) {
						String temp_path = InspectorUtils.getTempStoragePath(ReportItemPhotoFragment.this.getActivity());
		            	// The image is written to a temporary PNG named after the current date
		            	// text, which DrawingActivity opens through the Intent data.
		            	temp_path += File.separator + new Date().toString() + ".png";
		            	try {
							bmp.toFile(temp_path);
						} catch (IOException e) {
							e.printStackTrace();
						}
		            	
		            	Intent intent = new Intent(ReportItemPhotoFragment.this.getActivity(), DrawingActivity.class);
						intent.putExtra("PictureUUID", new ParcelUuid(picUUID));
						intent.putExtra("PicturePos", pos);
						intent.setData(Uri.fromFile(new File(temp_path)));
								
						// The UUID and position extras come back in onActivityResult's
						// DRAW_ON_PICTURE branch.
						ReportItemPhotoFragment.this.startActivityForResult(intent, DRAW_ON_PICTURE);
					}
							
					
				} else if (R.string.menu_pic_rotate == id.intValue()) {
					UUID picUUID = adapter.getPictureUUID(pos);	
					
					Report.Picture pic = ReportServiceHandler.getInstance().
							getReport().findPicture(picUUID);
					try {
						AbstractBitmap bmp = pic.getImage();
						// Rotation is by 90 degrees per call; the old native bitmap is recycled
						// only after the rotated copy exists.
						Bitmap rotated = ImageSourceUtils.rotateImage(bmp.getNativeImg(),90.0F);
						bmp.getNativeImg().recycle();
						
						AbstractBitmap newBitmap = new AbstractBitmap(rotated);
						pic.setImage(newBitmap);
						pic.save();
						adapter.update(pic);
					} catch (IOException e) {
						Exceptions.printStackTrace(e);
					} catch (Exception e) {
						Exceptions.printStackTrace(e);
					}
					
				} else if (R.string.menu_pic_flip == id.intValue()) {
					UUID picUUID = adapter.getPictureUUID(pos);	
					
					Report.Picture pic = ReportServiceHandler.getInstance().
							getReport().findPicture(picUUID);
					
					try {
						AbstractBitmap bmp = pic.getImage();
						
						// Same replace-save-update sequence as rotate, using a flip instead.
						Bitmap flipped = ImageSourceUtils.flip(bmp.getNativeImg(),1);
						bmp.getNativeImg().recycle();
						
						AbstractBitmap newBitmap = new AbstractBitmap(flipped);
						pic.setImage(newBitmap);
						pic.save();
						adapter.update(pic);						
					} catch (IOException e) {
						Exceptions.printStackTrace(e);
					} catch (Exception e) {
						Exceptions.printStackTrace(e);
					}
				} else if (R.string.menu_pic_delete == id.intValue()) {
					
					try {
						UUID picUUID = adapter.getPictureUUID(pos);	
						
						Report.Picture pic = ReportServiceHandler.getInstance().
								getReport().findPicture(picUUID);
						// Removed from the adapter first, then deleted from the report, and the
						// counter reset to the first page.
						adapter.remove(pic);
						
						pic.delete();
						onPageSelected(0);
												
					} catch (Exception e) {
						Exceptions.printStackTrace(e);
					}					
				}
			}
		});
		
		builder.setInverseBackgroundForced(true);
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();	
		
		// Returning false leaves the long press unconsumed, so other handlers still receive it.
		return false;
	}
	 
}
