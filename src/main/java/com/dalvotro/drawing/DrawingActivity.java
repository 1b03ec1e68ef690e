/*
 * Hosts a full-screen drawing editor around a DrawingView. It opens an existing image from a file
 * Uri passed in the launching Intent, or picks a new timestamped JPEG path in the app's files
 * directory when none is given. Toolbar buttons and grid dialogs pass the user's choice of shape,
 * tool, colour and stroke width to the view, and picked or camera pictures come back through
 * onActivityResult. Saving writes the view's bitmap to that same Uri. The menu then offers Done,
 * which returns the Uri to the caller, until the next touch brings Save back.
 */
package com.dalvotro.drawing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalvotro.inspector_core.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;

public class DrawingActivity extends SherlockActivity implements FancyPaint,
		DrawingView.MotionEventListener {

	/**
	 * Request codes that let onActivityResult tell a gallery pick from a camera capture.
	 */
	private final static int SELECT_PICTURE = 1;
	private final static int CAMERA_REQUEST_CODE = 2;
	Intent intent;
	Bitmap bmp = null;
	private DrawingView drawingView;
	MenuItem saveMenu;
	MenuItem doneMenu;
	/**
	 * Target file for both loading and saving; once onCreate passes its check it is always a file
	 * Uri.
	 */
	Uri bitmapUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		bitmapUri = intent.getData();

		// Only file Uris are accepted because both the load below and saveDraw turn the Uri into a
		// java.io.File; any other scheme cancels the activity.
		if (bitmapUri != null
				&& !bitmapUri.getScheme().equalsIgnoreCase("file")) {
			Log.v("Error", "Data must be set and must be a file Uri");
			setResult(RESULT_CANCELED);
			finish();
			// super.onCreate must still run before returning, since an Activity that skips it
			// fails with an exception even while finishing.
			super.onCreate(savedInstanceState);
			return;
		}

		if (bitmapUri == null) {
			// The name joins the packed date and time values, so a start at 9:05:07 yields a name
			// ending in _90507.jpg.
			String uniqueId = getTodaysDate() + "_" + getCurrentTime();
			String current = uniqueId + ".jpg";
			bitmapUri = Uri.fromFile(new File(getFilesDir(), current));
		} else {
			// Any failure here is only printed and leaves bmp null, so the editor opens blank.
			try {
				InputStream in = new FileInputStream(new File(
						new URI(bitmapUri.toString())));
				bmp = BitmapFactory.decodeStream(in);
				in.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}

		// Only a picture taller than it is wide locks portrait; square pictures, wide ones and a
		// missing or undecodable picture all lock landscape.
		if (bmp != null && bmp.getWidth() < bmp.getHeight()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_drawing);

		drawingView = (DrawingView) findViewById(R.id.draw_view);
		// Registers this activity so touches on the canvas reach onMotionEvent, which switches the
		// menu back to Save.
		drawingView.addOnMotionEventListener(this);

		View toolbar = findViewById(R.id.toolbar);

		ImageButton eraseAllBtn = (ImageButton) toolbar
				.findViewById(R.id.erase_all);
		eraseAllBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				clearScreen();
			}
		});

		ImageButton drawShapesBtn = (ImageButton) toolbar
				.findViewById(R.id.draw_shapes);
		drawShapesBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				selectShape();
			}
		});

		ImageButton drawToolsBtn = (ImageButton) toolbar
				.findViewById(R.id.draw_tools);
		drawToolsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				selectTool();
			}
		});

		ImageButton coloursBtn = (ImageButton) toolbar
				.findViewById(R.id.colours);
		coloursBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				colorPicker(Tool.Foreground);
			}
		});

		ImageButton penSizeBtn = (ImageButton) toolbar
				.findViewById(R.id.pen_size);
		penSizeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pointerSize();
			}
		});

		ImageButton redoBtn = (ImageButton) toolbar.findViewById(R.id.redo);
		redoBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				redoDraw();
			}
		});

		ImageButton undoBtn = (ImageButton) toolbar.findViewById(R.id.undo);
		undoBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				undoDraw();
			}
		});

		// The loaded photo is handed over only after the layout has been inflated and the view
		// found.
		if (bmp != null) {
			drawingView.setPhoto(bmp);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Packs the date into one decimal number as year*10000 + month*100 + day; Calendar months
	 * start at 0, hence the +1, so the third month adds 300 before the day is added.
	 */
	private String getTodaysDate() {
		final Calendar c = Calendar.getInstance();
		int todaysDate = (c.get(Calendar.YEAR) * 10000)
				+ ((c.get(Calendar.MONTH) + 1) * 100)
				+ (c.get(Calendar.DAY_OF_MONTH));
		Log.w("DATE:", String.valueOf(todaysDate));
		return (String.valueOf(todaysDate));
	}

	/**
	 * Packs the time as hour*10000 + minute*100 + second with no zero padding: 9:05:07 gives 90507
	 * while 13:05:07 gives 130507.
	 */
	private String getCurrentTime() {
		final Calendar c = Calendar.getInstance();
		int currentTime = (c.get(Calendar.HOUR_OF_DAY) * 10000)
				+ (c.get(Calendar.MINUTE) * 100) + (c.get(Calendar.SECOND));
		Log.w("TIME:", String.valueOf(currentTime));
		return (String.valueOf(currentTime));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The Save and Done items are kept so that saving and onMotionEvent can swap their
		// visibility later.
		getSupportMenuInflater().inflate(R.menu.drawing_menu, menu);
		saveMenu = menu.findItem(R.id.menu_save);
		doneMenu = menu.findItem(R.id.menu_done);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();
		// After a successful save, Done replaces Save until the next touch makes the drawing dirty again.
		if (itemId == R.id.menu_save) {
			if (saveDraw()) {
				saveMenu.setVisible(false);
				doneMenu.setVisible(true);
			}
		} else {
			if (itemId == R.id.menu_cancel) {
				setResult(RESULT_CANCELED);
				finish();
			} else if (itemId == R.id.menu_done) {
				// Done sends back the launching Intent, or a new one if there is none, carrying
				// the Uri the drawing is saved to.
				Intent intent = getIntent();
				if (intent == null) {
					intent = new Intent();
				}
				intent.setData(bitmapUri);
				setResult(RESULT_OK, intent);
				finish();
			}
			// Every item except Save, including Cancel and Done after finishing, still passes
			// through the superclass handler, whose answer is returned.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The view sees each key before the default handling runs.
		drawingView.setKey(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Maps a Tools dialog label to its Tool constant by exact name; Tool.valueOf throws
	 * IllegalArgumentException for a label that does not match a constant's name.
	 */
	private void openItemByName(String text) {
		final Tool tool = Tool.valueOf(text);
		switch (tool) {
		case Background:
			colorPicker(tool);
			break;
		case Shape:
			selectShape();
			break;
		case Text:
			setTextMode();
			break;
		case Erase:
			setEraseMode();
			break;
		case Fill:
			setFillMode();
			break;
		case Camera:
			cameraPic();
			break;
		case Insert:
			newPic();
			break;
		case Save:
			saveDraw();
			break;
		// Foreground and Smiley have no action here.
		default:
			break;
		}
	}

	private void setTextMode() {
		drawingView.setEffect(Effect.Text);
	}

	private void setEraseMode() {
		drawingView.setEraser();
	}

	private void setFillMode() {
		drawingView.setEffect(Effect.Fill);
	}

	private void clearScreen() {
		drawingView.doClearScreen(true);
	}

	private void undoDraw() {
		drawingView.undoDraw();
	}

	private void redoDraw() {
		drawingView.redoDraw();
	}

	private void setFont() {
	}

	/**
	 * Writes the view's current bitmap over the file at bitmapUri, creating the file first if
	 * needed, and returns true only when the write completes.
	 */
	private boolean saveDraw() {

		try {
			File imgFile = new File(new URI(bitmapUri.toString()));

			try {
				if (!imgFile.exists())
					imgFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(imgFile);
				Bitmap rootBitmap = drawingView.getBitmap();

				// The format follows the file name: a last path segment ending in png, in any
				// case, gives PNG, so sketch.PNG gives PNG and sketch.jpg gives JPEG; PNG ignores
				// the quality of 100.
				boolean written = rootBitmap.compress(
						bitmapUri.getLastPathSegment().toLowerCase()
								.endsWith("png") ? CompressFormat.PNG
								: CompressFormat.JPEG, 100, fos);

				fos.flush();
				fos.close();
				// compress reports a failed write by returning false.
				if (!written)
					throw new IOException("The picture was not written");

				// The toast appears only if compress, flush and close all completed. Any failure
				// is logged and told with its own toast, and false is returned.
				Toast.makeText(getApplicationContext(), "Saved!",
						Toast.LENGTH_SHORT).show();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		Toast.makeText(getApplicationContext(), "Save failed!",
				Toast.LENGTH_SHORT).show();
		return false;
	}

	/**
	 * Shows a slider from 0 to 30, seeded with the current stroke width cut down to an int. Each
	 * move toasts the value, and only Ok applies it, so Cancel, back or a tap outside keeps the
	 * old width.
	 */
	private void pointerSize() {
		final SeekBar seekBar = new SeekBar(getApplicationContext());
		seekBar.setMax(30);
		seekBar.setProgress((int) drawingView.getStrokeWidth());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				Toast.makeText(getApplicationContext(),
						Integer.toString(progress), Toast.LENGTH_SHORT).show();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.create();
		builder.setTitle("Brush/Pen Size");
		builder.setMessage("Set width of the brush");
		builder.setView(seekBar);
		builder.setCancelable(true);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				drawingView.setStrokeWidth(seekBar.getProgress());
			}
		});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
		AlertDialog dlg = builder.create();
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();
	}

	/**
	 * Opens the twelve-colour grid; a tap dismisses the dialog, then sets the background colour
	 * when tool is Background and the drawing colour for any other tool.
	 */
	private void colorPicker(final Tool tool) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Color");
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View toolsLayout = inflater.inflate(R.layout.dialog_tool_grid,
				(ViewGroup) findViewById(R.id.layout_root));
		final GridView toolsGrid = (GridView) toolsLayout
				.findViewById(R.id.toolsGrid);
		final ColourAdapter adapter = new ColourAdapter(DrawingActivity.this);
		toolsGrid.setAdapter(adapter);
		builder.setView(toolsLayout);
		final AlertDialog dialog = builder.setCancelable(true).create();
		dialog.setCanceledOnTouchOutside(true);
		toolsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				dialog.dismiss();
				if (tool == Tool.Background) {
					// getItem returns the colour int boxed as an Integer, so the cast recovers it.
					drawingView.setBgColor((Integer) adapter.getItem(arg2));
				} else {
					drawingView.setColor((Integer) adapter.getItem(arg2));
				}
			}
		});
		dialog.show();
	}

	/**
	 * Grid positions map to Shape by declaration order, so the arrays must keep that order:
	 * Freehand at position 0 becomes Shape.Path and Circle at position 5 becomes Shape.Circle.
	 */
	private void selectShape() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Shapes");

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View toolsLayout = inflater.inflate(R.layout.dialog_tool_grid,
				(ViewGroup) findViewById(R.id.layout_root));

		final GridView toolsGrid = (GridView) toolsLayout
				.findViewById(R.id.toolsGrid);

		int[] mThumbIds = { R.drawable.ic_freehand, R.drawable.ic_line,
				R.drawable.ic_rectangle, R.drawable.ic_roundedrectangle,
				R.drawable.ic_ellipse, R.drawable.ic_circle,
				R.drawable.ic_arrow };

		String[] mThumbText = { "Freehand", "Line", "Rectangle",
				"RoundRectangle", "Ellipse", "Circle", "Arrow" };

		toolsGrid.setAdapter(new ImageAdapter(DrawingActivity.this, mThumbIds,
				mThumbText));
		builder.setView(toolsLayout);
		final AlertDialog dialog = builder.setCancelable(true).create();
		dialog.setCanceledOnTouchOutside(true);
		toolsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				dialog.dismiss();
				drawingView.setShape(Shape.convert(arg2));
			}
		});
		dialog.show();
	}

	/**
	 * Each label here reaches Tool.valueOf through openItemByName, so every label must spell a
	 * Tool constant exactly, including its case.
	 */
	private void selectTool() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Tools");
		builder.setMessage("Select a Tool");

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View toolsLayout = inflater.inflate(R.layout.dialog_tool_grid,
				(ViewGroup) findViewById(R.id.layout_root));

		final GridView toolsGrid = (GridView) toolsLayout
				.findViewById(R.id.toolsGrid);

		int[] mThumbIds = { R.drawable.ic_background,
				R.drawable.ic_action_camera, R.drawable.ic_action_picture,
				R.drawable.ic_fill, R.drawable.ic_text, R.drawable.ic_eraser };

		String[] mThumbText = { "Background", "Camera", "Insert", "Fill",
				"Text", "Erase" };

		toolsGrid.setAdapter(new ImageAdapter(DrawingActivity.this, mThumbIds,
				mThumbText));
		builder.setView(toolsLayout);
		final AlertDialog dialog = builder.setCancelable(true).create();
		dialog.setCanceledOnTouchOutside(true);
		toolsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				dialog.dismiss();
				// The adapter's getItem supplies the label string, which selects the action.
				openItemByName(arg0.getItemAtPosition(arg2).toString());

			}
		});
		dialog.show();
	}

	private void cameraPic() {
		// With no output Uri in the request, the result holds only a small Bitmap under the data
		// extra.
		Intent cameraIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
	}

	private void newPic() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"),
				SELECT_PICTURE);
	}

	/**
	 * Sets a picked or captured picture as the new background; canceled results and other request
	 * codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			Bitmap bgBitmap = null;
			if (resultCode == RESULT_OK
					&& (requestCode == SELECT_PICTURE || requestCode == CAMERA_REQUEST_CODE)) {
				if (requestCode == SELECT_PICTURE) {
					// A gallery pick arrives as a content Uri, so it is read through the
					// ContentResolver rather than as a plain file.
					InputStream stream = getContentResolver().openInputStream(
							data.getData());
					bgBitmap = BitmapFactory.decodeStream(stream);
				} else {
					Bundle extras = data.getExtras();
					bgBitmap = (Bitmap) extras.get("data");
				}
				if (bgBitmap != null) {
					drawingView.setNewBgPic(bgBitmap);
				} else {
					Toast.makeText(getApplicationContext(),
							"Error in setting Picture", Toast.LENGTH_SHORT)
							.show();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	private void shareImage(Uri uri) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		share.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(share, "Share Image"));
	}

	/**
	 * Backs the shape and tool grids with parallel arrays: each position shows the drawable and
	 * the label at that index. getItem hands out the label and getItemId the drawable id, and the
	 * count comes from the drawable array, so the label array must be at least as long.
	 */
	public class ImageAdapter extends BaseAdapter {

		private int[] mThumbIds;
		private String[] mThumbText;
		private LayoutInflater mInflater;

		public ImageAdapter(Context c, int[] mThumbIds, String[] mThumbText) {
			this.mThumbIds = mThumbIds;
			this.mThumbText = mThumbText;
			mInflater = LayoutInflater.from(c);
		}

		public ImageAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return mThumbIds.length;
		}

		@Override
		public Object getItem(int position) {
			return mThumbText[position];
		}

		@Override
		public long getItemId(int position) {
			return mThumbIds[position];
		}

		class ViewHolder {
			ImageView icon;
			TextView title;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to re-inflate it. We only inflate a new View when the
			// convertView supplied
			// by the grid is null.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.dialog_tool_grid_content, null);

				// Creates a ViewHolder and store references to the two
				// children views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.toolText);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.toolImage);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}
			// Styling is applied on every bind, so new and reused cells look the same.
			holder.icon.setAdjustViewBounds(true);
			holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.icon.setPadding(6, 6, 6, 6);

			holder.title.setText(mThumbText[position]);
			holder.title.setTextColor(Color.BLACK);
			holder.icon.setImageResource(mThumbIds[position]);
			return convertView;
		}
	}

	/**
	 * Supplies one swatch per colour. getItem boxes the colour int and getItemId widens it, so a
	 * colour with the top bit set, such as black, gives a negative id.
	 */
	public class ColourAdapter extends BaseAdapter {
		/**
		 * The order here is the order shown in the picker.
		 */
		int[] colours = { Color.BLACK, Color.BLUE, Color.CYAN, Color.DKGRAY,
				Color.GRAY, Color.GREEN, Color.LTGRAY, Color.MAGENTA,
				Color.RED, Color.TRANSPARENT, Color.WHITE, Color.YELLOW };
		Context context;

		public ColourAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return colours.length;
		}

		@Override
		public Object getItem(int position) {
			return colours[position];
		}

		@Override
		public long getItemId(int position) {
			return colours[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				// Only new cells get the 64-pixel minimum size and layout params; reused cells
				// already have them.
				imageView = new ImageView(context);
				imageView.setMinimumHeight(64);
				imageView.setMinimumWidth(64);
				imageView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.WRAP_CONTENT,
						AbsListView.LayoutParams.WRAP_CONTENT));
			} else {
				imageView = (ImageView) convertView;
			}

			// The colour is set on every bind, so a reused swatch is recoloured for its new
			// position.
			imageView.setImageDrawable(new ColorDrawable((Integer) getItem(position)));
			return imageView;
		}
	}

	/**
	 * A finger coming down on the canvas marks the drawing unsaved by showing Save and hiding
	 * Done; other actions leave the menu alone.
	 */
	@Override
	public boolean onMotionEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			saveMenu.setVisible(true);
			doneMenu.setVisible(false);
		}
		return false;
	}

}
