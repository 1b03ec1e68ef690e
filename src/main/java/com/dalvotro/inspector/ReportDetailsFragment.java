/*
 * Shows and edits the details section of the report held by ReportServiceHandler: report number,
 * inspector, date, start and finish times, inspected address fields and one picture. loadItem, run
 * from the base class's onResume, copies the report into the views and fills an empty report
 * number or inspector from InspectorOptions. saveItem, run from onPause, copies the views and the
 * dt, dtStart and dtFinish fields back into the report and saves it. The date and time pickers
 * call back into onDateSet and onTimeSet, which update those fields and the button labels. The
 * image button opens either an image chooser or an edit/delete menu, and onActivityResult
 * refreshes the thumbnail when those activities return.
 */
package com.dalvotro.inspector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalvotro.android.DatePickerFragment;
import com.dalvotro.android.ImageSourceUtils;
import com.dalvotro.android.TimePickerFragment;
import com.dalvotro.inspector_core.R;
import com.dalvotro.reporter.report.AbstractBitmap;
import com.dalvotro.reporter.report.Report;
import com.dalvotro.reporter.report.ReportServiceHandler;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportDetailsFragment extends ReportFragment implements DatePickerFragment.OnDateSetListener, TimePickerFragment.OnTimeSetListener {

	/**
	 * Request codes passed to the chooser and to startActivityForResult; onActivityResult tells
	 * the two results apart by them.
	 */
	static int CHOOSER_IMAGE_REQUEST_CODE = 0;
	static int EDIT_IMAGE_REQUEST_CODE = 1;

	View view = null;
	Report.Report_details reportDetails;
	InspectorOptions options;

	/**
	 * Report date, start time and finish time as currently shown; saveItem writes all three into
	 * the report. dtStart defaults to the moment the fragment is built. dtFinish stays null until
	 * a finish time is picked or loaded, so until then its button keeps its layout text.
	 */
	Date dt = new Date();
	Date dtStart = new Date();
	Date dtFinish = null;

	/**
	 * One picker serves both time buttons; each button sets a control tag before showing it, and
	 * onTimeSet reads that tag to decide which field to change.
	 */
	final TimePickerFragment timePicker = new TimePickerFragment();

	ImageSourceUtils imageSource = null;

	/**
	 * Layout texts of the report number and inspector labels, captured on the first loadItem and
	 * then used as String.format templates, so later loads format the template and not the already
	 * formatted text.
	 */
	String reportNumberFormat = null;
	String inspectorFormat = null;

	public ReportDetailsFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_report_details_reporter, container, false);
		// Kept so that the picker callbacks, loadItem and saveItem can find child views later.
		this.view = rootView;

		// "Image"
		ImageButton b = (ImageButton) rootView.findViewById(R.id.imageButton1);
		b.setOnClickListener(imageOnClick);

		// "Date:"
		Button db = (Button) rootView.findViewById(R.id.button3);

		// The date button starts with the current date as yyyy-MM-dd; loadItem replaces it with
		// the stored date when there is one.
		SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat
				.getDateInstance();
		df.applyPattern("yyyy-MM-dd");
		db.setText(df.format(dt));

		db.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DatePickerFragment dialog = new DatePickerFragment();
				dialog.setOnDateSetListener(ReportDetailsFragment.this);
				dialog.show(getActivity().getSupportFragmentManager(),
						"datePicker");
			}
		});

		// "Time:"
		// start time:
		Button db1 = (Button) rootView.findViewById(R.id.button1);

		SimpleDateFormat df1 = (SimpleDateFormat) SimpleDateFormat
				.getTimeInstance();
		df1.applyPattern("HH:mm");
		db1.setText(df1.format(dtStart));

		// The listener is set once here; only the control tag changes per button.
		timePicker.setOnTimeSetListener(this);
		db1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				timePicker.setControlTag("timePicker1");
				timePicker.show(getActivity().getSupportFragmentManager(),
						"timePicker");
			}
		});

		// finish time:
		Button db2 = (Button) rootView.findViewById(R.id.button2);
		// The finish button's text is not set here, so it shows the layout text until a finish
		// time exists.
		db2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				timePicker.setControlTag("timePicker2");
				timePicker.show(getActivity().getSupportFragmentManager(),
						"timePicker");
			}
		});

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		// options must be ready before loadItem, which runs from onResume after attaching, because
		// loadItem may draw a report number and an inspector name from them.
		imageSource = new ImageSourceUtils(this);

		super.onAttach(activity);

		// Options come from private shared preferences named by InspectorUtils.getProduct().
		options = new InspectorOptions(activity.getSharedPreferences(
				InspectorUtils.getProduct(), Context.MODE_PRIVATE));
	}

	View.OnClickListener imageOnClick = new View.OnClickListener() {

		// Inside this listener, view is the clicked image button, not the fragment's root view.
		// Nothing happens while no report is loaded.
		public void onClick(final View view) {

			if (reportDetails != null) {
				try {

					Report.Pictures pics = reportDetails.getPictures();

					// With no picture yet, an external chooser opens; its result arrives in
					// onActivityResult under CHOOSER_IMAGE_REQUEST_CODE.
					if (pics.size() == 0) {
						// no pictures?
						// then external search

						ImageSourceUtils.DialogImageChooser dlg = imageSource
								.new DialogImageChooser(CHOOSER_IMAGE_REQUEST_CODE);
						dlg.show();
						return;
					}

					// we have pictures:

					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle("Picture");
					builder.setItems(R.array.menu_edit_picture,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									// Menu positions from R.array.menu_edit_picture: 0 edits and 1
									// deletes; both act only on the first picture.
									switch (item) {

									case 0: // edit

										try {

											Intent i = new Intent(
													getActivity(),
													PictureEditActivity.class);

											// The editor finds the picture by this UUID; its
											// result returns under EDIT_IMAGE_REQUEST_CODE.
											i.putExtra(
													"UUID",
													new ParcelUuid(
															pics.get(0)
																	.getUUID()));

											startActivityForResult(i,
													EDIT_IMAGE_REQUEST_CODE);

										} catch (Exception e) {
											e.printStackTrace();
										}

										break;

									case 1: // delete

										try {

											// After deletion the button image is cleared right
											// away, without waiting for a reload.
											pics.get(0).delete();

											ImageButton iv = (ImageButton) view;
											iv.setImageBitmap(null);

										} catch (Exception e) {
											e.printStackTrace();
										}

										break;
									}
								}
							});
					builder.setInverseBackgroundForced(true);
					builder.create();
					builder.show();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

	};

	public void onDateSet(String controlTag, DatePicker view, int year,
			int monthOfYear, int dayOfMonth) {

		// Date.setYear counts from 1900, so a picked year Y is stored as Y - 1900; monthOfYear is
		// zero-based, matching Date.setMonth. The hours and minutes in dt are left as they were.
		dt.setYear(year - 1900);
		dt.setMonth(monthOfYear);
		dt.setDate(dayOfMonth);

		// set current date to the button
		Button db = (Button) this.view.findViewById(R.id.button3);
		SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat
				.getDateInstance();
		df.applyPattern("yyyy-MM-dd");
		db.setText(df.format(dt));
	}

	/**
	 * Copies the address fields, the date and the times into the report and saves it. Returns true
	 * in every case, including when no report is loaded or saving throws.
	 */
	public boolean saveItem() {

		if (reportDetails != null) {
			try {

				// Each view id is paired with one field: EditText04 street, EditText02 city,
				// EditText03 province, EditText01 postal code, editText2 MLS; loadItem uses the
				// same pairs in the other direction.
				EditText e = (EditText) view.findViewById(R.id.EditText04);
				reportDetails.setInspected_street(e.getText().toString());

				e = (EditText) view.findViewById(R.id.EditText02);
				reportDetails.setInspected_city(e.getText().toString());

				e = (EditText) view.findViewById(R.id.EditText03);
				reportDetails.setInspected_province(e.getText().toString());

				e = (EditText) view.findViewById(R.id.EditText01);
				reportDetails.setInspected_postalcode(e.getText().toString());

				e = (EditText) view.findViewById(R.id.editText2);
				reportDetails.setInspected_mls(e.getText().toString());

				reportDetails.setDate(dt);
				reportDetails.setStart_time(dtStart);
				// dtFinish may be null here when no finish time was picked or loaded.
				reportDetails.setFinish_time(dtFinish);

				reportDetails.save();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	public void loadItem() {

		try {

			// The whole load sits in one try, so an exception in any step skips the remaining
			// steps, including redraw.
			if (ReportServiceHandler.getInstance().getReport() != null) {

				reportDetails = ReportServiceHandler.getInstance().getReport()
						.getReport_Details();

				if (reportDetails != null) {

					String reportNumber = reportDetails.getReport_number();

					// Report Number:
					TextView tv = (TextView) view
							.findViewById(R.id.textView1);

					if (reportNumberFormat == null) {
						reportNumberFormat = (String) tv.getText();
					}

					// A report without a number gets the next one from InspectorOptions. The
					// number is also written into the report, so it becomes part of the report on
					// the next save.
					if (reportNumber == null || reportNumber.length() == 0) {
						long number = options.nextReportNumber();
						reportNumber = Long.toString(number);
						reportDetails.setReport_number(number);
					}

					tv.setText(String.format(reportNumberFormat, reportNumber));

					// Inspector:
					String inspector = reportDetails.getInspector();

					TextView tv1 = (TextView) view
							.findViewById(R.id.textView2);

					if (inspectorFormat == null) {
						inspectorFormat = (String) tv1.getText();
					}

					// Likewise, an empty inspector is filled from the inspector name in the
					// options.
					if (inspector == null || inspector.length() == 0) {
						inspector = options.getInspector();
						reportDetails.setInspector(inspector);
					}

					tv1.setText(String.format(inspectorFormat, inspector));

					// Date: keep the stored date so that saving does not overwrite it
					Date storedDate = reportDetails.getDate();
					// With no stored date, dt keeps its current value: the date taken at
					// construction on first load, or the last picked date.
					if (storedDate != null) {
						dt = storedDate;
					}

					// Date:
					Button db = (Button) view.findViewById(R.id.button3);
					SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat
							.getDateInstance();
					df.applyPattern("yyyy-MM-dd");
					db.setText(df.format(dt));

					// Times: the stored ones, like the date, so that saving does not overwrite them
					if (reportDetails.getStart_time() != null)
						dtStart = reportDetails.getStart_time();
					if (reportDetails.getFinish_time() != null)
						dtFinish = reportDetails.getFinish_time();
					// The same formatter is reused with a time pattern for both time buttons.
					df.applyPattern("HH:mm");
					((Button) view.findViewById(R.id.button1)).setText(df.format(dtStart));
					// A null finish time leaves the finish button's text untouched.
					if (dtFinish != null)
						((Button) view.findViewById(R.id.button2)).setText(df.format(dtFinish));

					// other fields
					EditText e = (EditText) view.findViewById(R.id.EditText04);
					e.setText(reportDetails.getInspected_street());

					e = (EditText) view.findViewById(R.id.EditText02);
					e.setText(reportDetails.getInspected_city());

					e = (EditText) view.findViewById(R.id.EditText03);
					e.setText(reportDetails.getInspected_province());

					e = (EditText) view.findViewById(R.id.EditText01);
					e.setText(reportDetails.getInspected_postalcode());

					e = (EditText) view.findViewById(R.id.editText2);
					e.setText(reportDetails.getInspected_mls());

					// "Image"

					try {

						Report.Pictures pictures = reportDetails.getPictures();

						if (pictures.size() > 0) {
							Report.Picture pic = pictures.get(0);

							if (pic != null) {

								// The thumbnail is requested at size 64 here, while
								// onActivityResult uses getIconSize(). An IOException only skips
								// the image, and redraw still runs.
								AbstractBitmap image = pic.getImage(64);
								if (image != null) {
									ImageButton b = (ImageButton) view
											.findViewById(R.id.imageButton1);
									b.setImageBitmap(image.getNativeImg());
								}

							}

						}

					} catch (IOException ioe) {
						ioe.printStackTrace();
					}

					redraw();

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void onTimeSet(String tag, TimePicker view, int hourOfDay,
			int minute) {

		SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat
				.getTimeInstance();
		df.applyPattern("HH:mm");

		// Each pick builds a new Date from the current moment and replaces its hour and minute
		// with the picked ones and its seconds with zero. Picking 14:05 yields the current date at
		// 14:05:00, and the button shows 14:05. Tags other than the two button tags change
		// nothing.
		if (tag.contentEquals("timePicker1")) {
			// start time
			Button db = (Button) this.view.findViewById(R.id.button1);

			dtStart = new Date();
			dtStart.setHours(hourOfDay);
			dtStart.setMinutes(minute);
			dtStart.setSeconds(0);
			db.setText(df.format(dtStart));
		}

		if (tag.contentEquals("timePicker2")) {
			// finish time

			Button db = (Button) this.view.findViewById(R.id.button2);

			dtFinish = new Date();
			dtFinish.setHours(hourOfDay);
			dtFinish.setMinutes(minute);
			dtFinish.setSeconds(0);
			db.setText(df.format(dtFinish));
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Chooser results count only with RESULT_OK; the image itself is decoded by
		// ImageSourceUtils, which then calls the listener below.
		if ((requestCode == CHOOSER_IMAGE_REQUEST_CODE)
				&& (resultCode == Activity.RESULT_OK)) {

			final ImageSourceUtils.ImageChooserListener listener = new ImageSourceUtils.ImageChooserListener() {

				public void onResult(Bitmap image, File savedImage) {

					if (image != null) {

						try {

							Report.Pictures pics = reportDetails.getPictures();

							// The full bitmap goes into the report's pictures, while the button
							// gets a copy scaled to the density-based icon size.
							pics.add(new AbstractBitmap(image));

							// display bitmap
							ImageButton b = (ImageButton) view
									.findViewById(R.id.imageButton1);

							Bitmap scaledImage = ImageSourceUtils
									.createScaledImage(image, getIconSize());

							b.setImageBitmap(scaledImage);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				// Chooser errors are ignored, and the button keeps its current image.
				public void onError(String message) {
				}
			};

			imageSource.onActivityResult(getActivity(), data, listener);
		}

		if (requestCode == EDIT_IMAGE_REQUEST_CODE) {

			if (resultCode == Activity.RESULT_OK) {

				try {

					Report.Pictures pics = reportDetails.getPictures();

					ImageButton b = (ImageButton) view
							.findViewById(R.id.imageButton1);
					// After a successful edit, the first picture is read again at icon size so
					// that the button shows the edited image.
					Bitmap scaledImage = pics.get(0)
							.getImage(getIconSize()).getNativeImg();
					b.setImageBitmap(scaledImage);

				} catch (IOException ioe) {
					ioe.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (resultCode == PictureEditActivity.RESULT_DELETED) {

				// PictureEditActivity reports a deletion with its own result code; the button is
				// then cleared.
				ImageButton b = (ImageButton) view
						.findViewById(R.id.imageButton1);
				b.setImageBitmap(null);

			}

		}

		return;
	}
}
