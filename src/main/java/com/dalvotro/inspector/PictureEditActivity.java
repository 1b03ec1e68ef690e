/*
 * Shows one report picture and, on a long press, offers a menu to rotate, flip or delete it,
 * saving each change straight to the report. The picture UUID comes from the launching intent's
 * "UUID" extra, and onResume looks the picture up again each time. The activity result tells the
 * caller whether the picture was changed (RESULT_OK) or deleted (RESULT_DELETED).
 */
package com.dalvotro.inspector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;
import com.dalvotro.android.ImageSourceUtils;
import com.dalvotro.inspector_core.R;
import com.dalvotro.main.Exceptions;
import com.dalvotro.reporter.report.AbstractBitmap;
import com.dalvotro.reporter.report.Report;
import com.dalvotro.reporter.report.ReportServiceHandler;

import java.io.IOException;
import java.util.UUID;

public class PictureEditActivity extends SherlockActivity implements OnLongClickListener {
	/**
	 * Result code set after a delete. It differs from RESULT_OK, so the caller can tell a change
	 * from a deletion.
	 */
	public static int RESULT_DELETED = 0xDEAD;
	ImageView imageView;
	UUID uuid;
	Report.Picture pic;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_picture_edit);
        imageView = (ImageView)findViewById(R.id.imageView1);
        imageView.setOnLongClickListener(this);
		Intent intent = getIntent();
		intent.getAction();
		ParcelUuid puuid = intent.getParcelableExtra("UUID");
		if (puuid != null)
			uuid = puuid.getUuid();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	 	try {
 		 // The picture is fetched again on every resume. Any lookup or decode error is printed,
 		 // and the view keeps its previous image.
 		 pic = ReportServiceHandler.getInstance().getReport().findPicture(uuid);
 		 if (pic != null)
			imageView.setImageBitmap(pic.getImage().getNativeImg());
	 	} catch (Exception e) {
	 		e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (outState != null) 
			outState.putParcelable("UUID", new ParcelUuid(uuid));
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onLongClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle("Picture");
		builder.setItems(R.array.menu_pictures, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (pic != null) {
					// The positions map to actions here: 0 rotates, 1 flips, 2 deletes.
					switch (which) {
					case 0:
						try {
							AbstractBitmap bmp = pic.getImage();
							// Rotates by 90 degrees and saves. It then redisplays through
							// pic.getImage rather than the local bitmap.
							Bitmap bitmap = ImageSourceUtils.rotateImage(bmp.getNativeImg(), 90.0f);
							AbstractBitmap nbmp = new AbstractBitmap(bitmap);
							pic.setImage(nbmp);
							pic.save();
							imageView.setImageBitmap(pic.getImage().getNativeImg());
							setResult(Activity.RESULT_OK);
						} catch (IOException e) {
							Exceptions.printStackTrace(e);
						} catch (Exception e) {
							Exceptions.printStackTrace(e);
						}
						break;
					case 1:
						try {
							AbstractBitmap bmp = pic.getImage();
							// Same save-and-redisplay steps as the rotation, with a flip in place
							// of the turn.
							Bitmap bitmap = ImageSourceUtils.flip(bmp.getNativeImg(), 1);
							AbstractBitmap nbmp = new AbstractBitmap(bitmap);
							pic.setImage(nbmp);
							pic.save();
							imageView.setImageBitmap(pic.getImage().getNativeImg());					
						    setResult(Activity.RESULT_OK);
						} catch (IOException e) {
							Exceptions.printStackTrace(e);
						} catch (Exception e) {
							Exceptions.printStackTrace(e);
						}
						break;
					case 2:
						try {
							pic.delete();
							// Clearing pic makes later menu choices do nothing, because the
							// handler checks it first.
							pic = null;
							imageView.setImageBitmap(null);
							setResult(PictureEditActivity.RESULT_DELETED);
						} catch (Exception e) {
							Exceptions.printStackTrace(e);
						}
						break;
					}
				}
			}
		});
		builder.setInverseBackgroundForced(true);
		builder.create();
		builder.show();
		// Returning false leaves the long press unconsumed.
		return false;
	}
}
