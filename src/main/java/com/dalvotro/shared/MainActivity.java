/*
 * Lists stored reports, templates and PDFs, and lets the user open, send, delete or copy them,
 * start new reports from templates, and import report files handed in by VIEW or EDIT intents. For
 * PICK or GET_CONTENT callers it returns the tapped file instead. onCreate reads the launching
 * intent, clears the temp folder, loads the welcome page and wires the list listeners. Opening and
 * creating reports run through openReport and copyAndEditTemplate, which work on the single
 * ReportServiceHandler instance and then start MainReportActivity. Before opening another report,
 * the click paths and makeNewReport close the one the handler holds. The includeTemplates flag
 * decides what the shared list shows.
 */
package com.dalvotro.shared;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalvotro.android.MessageDialog;
import com.dalvotro.android.ResourcesUtils;
import com.dalvotro.android.StringUtils;
import com.dalvotro.inspector.AboutActivity;
import com.dalvotro.inspector.AppPreferencesActivity;
import com.dalvotro.inspector.DownloadActivity;
import com.dalvotro.inspector.ExtraPartsAdapter;
import com.dalvotro.inspector.FilesAdapter;
import com.dalvotro.inspector.HelpActivity;
import com.dalvotro.inspector.InspectorOptions;
import com.dalvotro.inspector.InspectorProductConfiguration;
import com.dalvotro.inspector.InspectorUtils;
import com.dalvotro.inspector.MainReportActivity;
import com.dalvotro.inspector.ToastUtils;
import com.dalvotro.inspector_core.R;
import com.dalvotro.main.FilePackage;
import com.dalvotro.main.FileUtils;
import com.dalvotro.main.GlobalLookup;
import com.dalvotro.main.LicenceManager;
import com.dalvotro.reporter.document.PDFHomeInspectionReportBase;
import com.dalvotro.reporter.report.Report;
import com.dalvotro.reporter.report.ReportServiceHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class MainActivity extends SherlockFragmentActivity
{
	/**
	 * Rewritten from the has_two_panes resource on every onCreate, so it follows the configuration
	 * of the most recently created instance.
	 */
	public static boolean isMultiPane;
	public static int THEME = R.style.Theme_Sherlock_Light_DarkActionBar;
	/**
	 * Request code used when launching the preferences screen; onActivityResult ignores every
	 * result, so the code only tags the launch.
	 */
	final static int RESULT_SETTINGS = 1;
	/**
	 * Base content URI; when a PICK or GET_CONTENT caller taps a file, the file path is appended
	 * to it to form the URI handed back.
	 */
	private final static Uri PROVIDER= Uri.parse("content://com.dalvotro.inspector_core.providers");
	/**
	 * Directory that is listed and that receives new reports, template copies and imported files.
	 */
	private String pathReportsStorage = null;
	/**
	 * Emptied in onCreate; the send paths build their .rptz and .tmplz archives in the temp
	 * storage path, fetched again at that point.
	 */
	private String pathTempStorage;
	/**
	 * Per-product store holding email.default.to, email.client.subject, email.client.body,
	 * instructions and report.number.
	 */
	private SharedPreferences prefs;
	/**
	 * First holds the temp-folder listing used for cleanup, then is replaced in onCreate by the
	 * main listing that onResume, delete and the template toggle refresh.
	 */
	private FilesAdapter adapter;
	/**
	 * Supplies product features, welcome-page template handling and first handling of menu items.
	 */
	InspectorProductConfiguration configuration_class;
	private ListView listView;
	/**
	 * Taken from the launching intent; null is replaced by an empty string so the later
	 * contentEquals checks need no null test.
	 */
	String action;
	Set<String> categories;
	String mime_type;
	/**
	 * Set by the first back press and cleared by a delayed runnable 2000 ms later; a second press
	 * while it is set exits.
	 */
	boolean doubleBackToExitPressedOnce;
	/**
	 * Archive built by the last send of a report or template; its path feeds the send intent's
	 * subject, stream and title.
	 */
	private FilePackage filePkg = null;
	/**
	 * Decoded once in onCreate and handed out by the filters' getIcon methods.
	 */
	Drawable pdfIcon;
	Drawable rptIcon;
	Drawable tmplIcon;
	
	/**
	 * Filter for the main list that reads includeTemplates at call time, so flipping the flag and
	 * refreshing the adapter swaps the listing. In template mode only .part2.h2.db and
	 * .tmpl2.h2.db files pass and PDFs are hidden; otherwise only .pdf and .rpt2.h2.db files pass.
	 */
	FilesAdapter.FilesFilter filesFilter = new FilesAdapter.FilesFilter()
	{
		@Override
		public boolean accept(File file)
		{
			// Lowercasing makes the suffix match case-insensitive, so "House.PDF" passes as a PDF.
			final String lowerfilePath = file.getAbsolutePath().toLowerCase();
			
			return (includeTemplates ?
				lowerfilePath.endsWith(".part2.h2.db") || lowerfilePath.endsWith(".tmpl2.h2.db") :
				lowerfilePath.endsWith(".pdf") || lowerfilePath.endsWith(".rpt2.h2.db"));
		}

		@Override
		public Drawable getIcon(String fullFilePath)
		{
			// A .pdf path gets the PDF icon, a template or partial suffix gets the template icon
			// only while includeTemplates is set, and any other path gets the report icon.
			final String lowerfilePath = fullFilePath.toLowerCase();

			return (lowerfilePath.endsWith(".pdf") ? pdfIcon : (
					includeTemplates && (lowerfilePath.endsWith(".part2.h2.db") || lowerfilePath.endsWith(".tmpl2.h2.db")) ? tmplIcon : rptIcon));
		}
	};

	/**
	 * False unless restored from the SHOW_TEMPLATES state key, so a fresh start lists reports and
	 * PDFs.
	 */
	boolean includeTemplates;
	WebView webView;
	/**
	 * Starts true so the instructions dialog can appear on first start; cleared once the dialog is
	 * shown and saved across recreation, so a rotation does not show it again.
	 */
	boolean showInstructions = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The lookup result is cast and used directly, so a configuration must already be
		// registered in GlobalLookup under this class name before the activity starts.
		configuration_class =
			(InspectorProductConfiguration) GlobalLookup.getInstance().get(InspectorProductConfiguration.class.getName());
		configuration_class.setCurrentActivity(this);

		Intent intent= getIntent();
		action= intent.getAction();
		mime_type= intent.getType();
		categories= intent.getCategories();
		if (action== null) {
			action= "";
		}
		if (mime_type== null) {
			mime_type= "";
		}

		setContentView(R.layout.activity_main);
		pathReportsStorage= InspectorUtils.getStoragePath(this);
		pathTempStorage= InspectorUtils.getTempStoragePath(this);
		
		// Preferences are kept per product.
		prefs = getSharedPreferences(InspectorUtils.getProduct(), MODE_PRIVATE);
		
		// Stored in a static field that onStart later renders as HTML in the trial dialog.
		PDFHomeInspectionReportBase.trialText = getString(R.string.trial_text);
		isMultiPane = getResources().getBoolean(R.bool.has_two_panes);
		pdfIcon = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_pdf_file));
		rptIcon = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_checklist));
		tmplIcon = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_template));
		
		if (savedInstanceState != null)
		{
			includeTemplates = savedInstanceState.getBoolean("SHOW_TEMPLATES", false);
			// Both keys are always written by onSaveInstanceState, so the false defaults only
			// apply to a bundle saved elsewhere.
			showInstructions = savedInstanceState.getBoolean("SHOW_INSTRUCTIONS", false);
		}

		//Clear up the temp folder.
		adapter= new FilesAdapter(new FilesAdapter.FilesFilter(){
			@Override
			public boolean accept(File pathname)
			{
				return true;
			}
			@Override
			public Drawable getIcon(String fullFilePath)
			{
				return null;
			}
		}, pathTempStorage, null);
		if (!adapter.isEmpty())
		{
			// Delete results are ignored; a non-empty subdirectory stays, since File.delete
			// removes only empty directories.
			for (int i=0; i<adapter.getCount(); ++i)
			{
				File file= (File) adapter.getItem(i);
				file.delete();
			}
		}
		
		{
			webView = (WebView) findViewById(R.id.webView1);
			// The layout may have no webView1; then no welcome page is loaded.
			if (webView != null)
			{
				// Links in the welcome page go through InspectorWebViewClient, which hands
				// report-type URLs to DownloadActivity.
				webView.setWebViewClient(new InspectorWebViewClient());

				// The welcome.html asset is passed through the configuration's handleTemplate
				// before loading; a missing asset leaves the view blank.
				InputStream in = ResourcesUtils.openAssetFile(getAssets(), "welcome.html");
				if (in != null)
				{
					String html = StringUtils.convertStreamToString(in);
					html = configuration_class.handleTemplate(this, html);
					webView.loadData(html, "text/html", "UTF-8");
				}
			}
		}

		listView= (ListView) findViewById(R.id.listView1);
		
		// The main listing covers both the reports storage path and the internal storage path,
		// filtered by filesFilter.
		adapter = new FilesAdapter(filesFilter, pathReportsStorage, InspectorUtils.getInternalStoragePath(this));
		listView.setAdapter(adapter);

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id)
			{
				final String filename=adapter.getFileName(position);
				final String lowerfilePath = adapter.getFullFileName(position).toLowerCase();
				// PDFs get -1 as their type; any other file gets its report type value, which
				// picks the option list below.
				final int fileType= (lowerfilePath.endsWith(".pdf") ? -1 : ReportServiceHandler.getReportFileType(lowerfilePath).getValue());
								
				final AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
				builder.setTitle(filename);
				Map<Integer, CharSequence> commands=null;

				// Only PDF, report, template and partial-report types get an option list; commands
				// stays null for any other type.
				if (fileType == -1)
					commands = ResourcesUtils.getTextArrayMap(parent.getContext().getResources(), R.array.pdf_options);
				else if (fileType == Report.REPORT_TYPE.REPORT.getValue())
					commands = ResourcesUtils.getTextArrayMap(parent.getContext().getResources(), R.array.rpt_options);
				else if (fileType == Report.REPORT_TYPE.TEMPLATE.getValue() || fileType == Report.REPORT_TYPE.PARTIAL_REPORT.getValue())
					commands = ResourcesUtils.getTextArrayMap(parent.getContext().getResources(), R.array.template_options);

				// The dialog passes the index of the tapped label; looking up the key at the same
				// index in keySet gives the string resource id, relying on keySet and values
				// iterating in the same order.
				final Map<Integer, CharSequence> map = commands;
                builder.setItems(commands.values().toArray(new CharSequence[0]),
                		new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Integer id=(Integer)map.keySet().toArray()[which];
								if (R.string.file_open == id) {
									// Any report the handler holds is closed before openReport
									// loads the selected file; a failure while closing is printed
									// and opening still goes ahead.
									if (fileType == Report.REPORT_TYPE.REPORT.getValue() || fileType == Report.REPORT_TYPE.TEMPLATE.getValue() || fileType == Report.REPORT_TYPE.PARTIAL_REPORT.getValue()){
										if (ReportServiceHandler.getInstance().getReport() != null){
											try
											{
												ReportServiceHandler.getInstance().close();
											}
											catch (Exception e)
											{
												e.printStackTrace();
											}
										}
										
										openReport(null, ((FilesAdapter)parent.getAdapter()).getFilePath(position), false);
									}

									if (fileType == -1){
										// PDFs open in an external viewer through ACTION_VIEW on a
										// file URI; without a matching app a toast is shown
										// instead.
										Uri path= Uri.fromFile((File) adapter.getItem(position));
										Intent pdfIntent= new Intent(Intent.ACTION_VIEW);
										pdfIntent.setDataAndType(path, "application/pdf");
										pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

										try {
											startActivity(pdfIntent);
										} catch (ActivityNotFoundException e) {
											Toast.makeText(parent.getContext(), "No Application available to view pdf", Toast.LENGTH_LONG).show();
										}
									}
								}
								
								if (R.string.file_send == id) {
									final String filePath = ((FilesAdapter)parent.getAdapter()).getFilePath(position);
									// PDFs are sent as they are; reports and templates are first
									// packed into an archive by the branches below.
									if (filePath.toLowerCase().endsWith(".pdf")) 
									{
										final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
										emailIntent.setType("application/pdf");
                                        String to = prefs.getString("email.default.to", "");
                                        // With a non-blank default recipient, the intent gets a
                                        // mailto URI, the EXTRA_EMAIL address and the
                                        // message/rfc822 type, which replaces application/pdf.
                                        if (org.apache.commons.lang3.StringUtils.isNotBlank(to)){
                                        	emailIntent.setData(Uri.parse("mailto:" + to)); 
                                        	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to } );
                                        	emailIntent.setType("message/rfc822");
                                        }
										String subject = prefs.getString("email.client.subject", "");
										// An empty subject or body preference falls back to the
										// file's full name.
										if (subject.length() == 0) {
											subject = FileUtils.fullfilename(filePath);
										}
										emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
										String body = prefs.getString("email.client.body", "");
										if (body.length() == 0) {
											body = FileUtils.fullfilename(filePath);
										}
										emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
										emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
										emailIntent.putExtra(Intent.EXTRA_TITLE, FileUtils.fullfilename(filePath));
										// The request codes 1, 101 and 102 separate the three send
										// kinds, though onActivityResult does nothing with any of
										// them.
										startActivityForResult(Intent.createChooser(emailIntent, "Send PDF"), 1);
									}
									else if (fileType == Report.REPORT_TYPE.REPORT.getValue() && configuration_class.hasFeature(InspectorProductConfiguration.Feature.SendReports)){
										filePkg= new FilePackage("Report", "1.0");
										try {
											filePkg.create(InspectorUtils.getTempStoragePath(MainActivity.this)+File.separator+((FilesAdapter)parent.getAdapter()).getFileName(position)+".rptz");
											filePkg.addFile(((FilesAdapter)parent.getAdapter()).getFilePath(position));
											filePkg.close();
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}
										final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
										emailIntent.setType("application/x-rptz, application/octet-stream");
										emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, FileUtils.fullfilename(filePkg.getPath()));
										String body = prefs.getString("email.client.body", "");
										emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
										emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePkg.getPath()));
										emailIntent.putExtra(Intent.EXTRA_TITLE, FileUtils.fullfilename(filePkg.getPath()));
										startActivityForResult(Intent.createChooser(emailIntent, "Send Report"), 101);
									}
									else if (fileType != Report.REPORT_TYPE.REPORT.getValue() && configuration_class.hasFeature(InspectorProductConfiguration.Feature.SendTemplates)){
										filePkg= new FilePackage("Template", "1.0");
										
										try {
											filePkg.create(InspectorUtils.getTempStoragePath(MainActivity.this)+File.separator+((FilesAdapter)parent.getAdapter()).getFileName(position)+".tmplz");
											filePkg.addFile(((FilesAdapter)parent.getAdapter()).getFilePath(position));
											filePkg.close();
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}
										final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
										emailIntent.setType("application/x-tmplz, application/octet-stream");
										emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePkg.getPath()));
										emailIntent.putExtra(Intent.EXTRA_TITLE, FileUtils.fullfilename(filePkg.getPath()));
										startActivityForResult(Intent.createChooser(emailIntent, "Send Template"), 102);
									}
								}
								
								// Deletion asks for confirmation; YES deletes the file at the
								// pressed position and refreshes the list, NO only closes the
								// dialog.
								if (R.string.file_delete == id) {
									AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
									builder.setTitle("Confirm");
									builder.setMessage("Are you sure you want to delete " + filename + " ?"); 

									builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												File file = (File) adapter.getItem(position);
												file.delete();
												adapter.refresh();
												
												dialog.dismiss();
												return;
											}
									});

									builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											return;
										}
									});

									builder.create().show();
								}
								
								// Copying applies only to templates and partial reports. An empty
								// name copies nothing.
								if (R.string.file_copy == id && (fileType == Report.REPORT_TYPE.TEMPLATE.getValue() || fileType == Report.REPORT_TYPE.PARTIAL_REPORT.getValue())) {
									AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
									builder.setTitle("Copy");
									LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									final View view = vi.inflate(R.layout.dialog_copy_template, null);
									builder.setView(view);
									builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												File file = (File) adapter.getItem(position);
												EditText et = (EditText) view.findViewById(R.id.editText1);
												String newName = et.getText().toString();

												if (newName == null || newName.length() == 0){
												}
												else{
													RadioButton rb1 = (RadioButton) view.findViewById(R.id.radio0);
													RadioButton rb2 = (RadioButton) view.findViewById(R.id.radio1);
													
													// The first radio button gives a template, any other
													// choice a partial report; for example the name
													// Kitchen with radio0 checked gives
													// <reports>/Kitchen.tmpl2.h2.db.
													String newTemplat = pathReportsStorage+File.separator+newName+(rb1.isChecked() ? ".tmpl2" : ".part2")+".h2.db";
													
													copyAndEditTemplate(file.getAbsolutePath(), newTemplat, rb1.isChecked() ? Report.REPORT_TYPE.TEMPLATE : Report.REPORT_TYPE.PARTIAL_REPORT);
													
													dialog.dismiss();
												}
											}
									});

									builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												dialog.dismiss();
											}
									});

									builder.create().show();
								}
							}
		                }
		        );

                builder.create().show();

				// Returning true consumes the long press, so the item click handler does not run
				// as well.
				return true;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
            	int isPdf = 0;
            	if (!adapter.isEmpty()){
					String fullFilePath = adapter.getFullFileName(position);
					if (fullFilePath.toLowerCase().endsWith(".pdf")) isPdf = 1;
					// A PICK or GET_CONTENT caller gets a content URI built from PROVIDER and the
					// file path, with read permission granted, plus a file URI in EXTRA_STREAM;
					// the activity then finishes. If building fails with IllegalArgumentException,
					// it is logged and the activity stays open.
					if (action.contentEquals(Intent.ACTION_PICK) || action.contentEquals(Intent.ACTION_GET_CONTENT)){
						Intent mResultIntent = new Intent( "com.dalvotro.inspector.ACTION_RETURN_FILE");
						mResultIntent.addCategory(Intent.CATEGORY_OPENABLE);
						// Sets the result returned by this Activity
						try {
							Uri fileUri=PROVIDER.buildUpon().appendPath(adapter.getFilePath(position)).build();
							if (fileUri != null)
							{
						    	mResultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								mResultIntent.setData(fileUri);
								Uri path= Uri.fromFile((File) adapter.getItem(position));
								mResultIntent.putExtra(Intent.EXTRA_STREAM, path);
								setResult(RESULT_OK, mResultIntent);
							} else {
							    mResultIntent.setDataAndType(null, "");
								setResult(RESULT_CANCELED, mResultIntent);
							}
							finish();

						} catch (IllegalArgumentException e) {
							Log.e("File Selector", "The selected file can't be shared: " + adapter.getFilePath(position));
						}
					}
					else
					{
						// Non-PDF files are opened as reports after any report the handler holds
						// has been closed.
						if (isPdf == 0)
						{						
							if (ReportServiceHandler.getInstance().getReport() != null){
								try
								{
									ReportServiceHandler.getInstance().close();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							
							openReport(null, ((FilesAdapter)parent.getAdapter()).getFilePath(position),false);
							
						}
		
						//open the pdf for viewing
						if (isPdf == 1){
							Uri path= Uri.fromFile((File) adapter.getItem(position));
							Intent pdfIntent= new Intent(Intent.ACTION_VIEW);
							pdfIntent.setDataAndType(path, "application/pdf");
							pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
							try {
								startActivity(pdfIntent);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(parent.getContext(), "No application available to view pdf", Toast.LENGTH_LONG).show();
							}
						}
					}
				}
            }
        });
		
		// An incoming VIEW or EDIT intent imports a file: a plain report or template is copied, a
		// packaged one is extracted; anything else is left alone.
		if (action.contentEquals(Intent.ACTION_VIEW) || action.contentEquals(Intent.ACTION_EDIT)) {
			final Uri uri = intent.getData();
			// Anything reported as UNKOWN_TYPE gets no dialog and the intent is otherwise ignored.
			final int type = InspectorUtils.reportFileType(uri);
			if (InspectorUtils.UNKOWN_TYPE != type) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(FileUtils.filename(uri.getPath()));
                // Index 0 only copies; index 1 also opens a copied report, or starts a new report
                // from a copied template.
                final String[] commands = new String[] { "Copy Here", "Copy Here and Open" };
                builder.setItems(commands, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (type)
								{
								case InspectorUtils.REPORT_TYPE:
								case InspectorUtils.TEMPLATE_TYPE:
									dialog.dismiss();
									// Plain report and template files are copied only from file
									// URIs; other schemes just close the dialog.
									if (uri.getScheme().contentEquals("file"))
									{
										// The input stream is opened before any overwrite
										// question, so each confirmation handler closes it, YES
										// after copying and NO without copying.
										final InputStream in;
										try {
											in = getContentResolver().openInputStream(uri);
											if (in == null) break;
										} catch (final FileNotFoundException e1) {
											e1.printStackTrace();
											break;
										}
										// The target keeps the incoming file's full name inside
										// the reports storage path.
										final String path = pathReportsStorage + File.separator + FileUtils.fullfilename(uri.getPath());
										if (new File(path).exists())
										{
											AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
											builder.setTitle("Confirm");
											builder.setMessage((type == InspectorUtils.REPORT_TYPE ? "Report " : "Template ") +
													"already exists. Are you sure you want to Overwrite?");

											// Confirming the overwrite copies and then opens a
											// report or starts a new report from a template,
											// whichever command was chosen.
											builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														try {
															final OutputStream out = new FileOutputStream(path);
															FileUtils.copyStream(in, out);
															out.close();
															in.close();
															if (type == InspectorUtils.REPORT_TYPE){
																openReport(null, path, false);
															}
															else
																makeNewReport(path);
														} catch (FileNotFoundException e) {
															e.printStackTrace();
														} catch (IOException e) {
															e.printStackTrace();
														}
														return;
													}
											});

											builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													try {
														in.close();
													} catch (IOException e) {
														e.printStackTrace();
													}
													return;
												}
											});

											builder.create().show();
										}
										else
										{
											try {
												final OutputStream out = new FileOutputStream(path);
												FileUtils.copyStream(in, out);
												out.close();
												in.close();
												// Without a name clash, only the "Copy Here and
												// Open" choice opens a report or starts a new one
												// from a template.
												if (1 == which)
												{							
													if (type == InspectorUtils.REPORT_TYPE){
														openReport(null, path, false);
													}
													else
														makeNewReport(path);
												}
											} catch (FileNotFoundException e) {
												e.printStackTrace();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									}
									break;
								case InspectorUtils.COMPRESSED_REPORT_TYPE:
								case InspectorUtils.COMPRESSED_TEMPLATE_TYPE:
									dialog.dismiss();
									final File packageFileT = new File(uri.getPath());
									// Packaged files are checked against the reports storage path;
									// extractPackage returns the extracted file, which is opened
									// or used as a template.
									if (ReportServiceHandler.isPackageInstalled(packageFileT, pathReportsStorage)) {
										AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
										builder.setTitle("Confirm");
										builder.setMessage((type == InspectorUtils.COMPRESSED_REPORT_TYPE ? "Report " : "Template ") +
												"already exists. Are you sure you want to Overwrite?");

										builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													final File file = ReportServiceHandler.extractPackage(packageFileT, pathReportsStorage);
													if (type == InspectorUtils.COMPRESSED_REPORT_TYPE){
														openReport(null, file.getAbsolutePath(), false);
													}
													else
														makeNewReport(file.getAbsolutePath());
												}
										});

										builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												return;
											}
										});

										builder.create().show();
									}
									else
									{
										// Without a clash the package is always extracted, and
										// opened or used only for the second command.
										final File file = ReportServiceHandler.extractPackage(packageFileT, pathReportsStorage);
										if (1 == which)
										{							
											if (type == InspectorUtils.COMPRESSED_REPORT_TYPE){
												openReport(null, file.getAbsolutePath(), false);
											}
											else
												makeNewReport(file.getAbsolutePath());
										}
									}
									break;
								}
							}
                        });

                builder.create().show();
			}
		}
	}
	
	/**
	 * Results from the settings screen and the send choosers are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	public void onBackPressed() {
		// On the second press any report the handler holds is closed; an exception from closing,
		// including when none is open, is printed and the exit still goes ahead.
		if (doubleBackToExitPressedOnce) {
			try
			{
				ReportServiceHandler.getInstance().getReport().close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			super.onBackPressed();
			finish();
			return;
		}

		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, "Press BACK once more to exit", Toast.LENGTH_SHORT).show();

		// The flag is cleared after 2000 ms, so only a second press within that window exits.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();				
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Keeps the list mode and the instructions-shown state across recreation.
		outState.putBoolean("SHOW_TEMPLATES", includeTemplates);
		outState.putBoolean("SHOW_INSTRUCTIONS", showInstructions);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Runs on every start, so while the licence check fails the trial dialog shows each time
		// the activity comes to the foreground. OK then shows instructions; Validate, offered only
		// without the IsFree feature, re-checks the licence with the stored key and shows a retry
		// toast but no instructions.
		if (!LicenceManager.getInstance().isOk())
		{
			AlertDialog.Builder builder= new AlertDialog.Builder(this);
			builder.setTitle("Trial Mode");
			@SuppressWarnings("deprecation")
			CharSequence message= Html.fromHtml(PDFHomeInspectionReportBase.trialText);
			builder.setMessage(message);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					showInstructions();
				}
			});
			if (!configuration_class.hasFeature(InspectorProductConfiguration.Feature.IsFree)) {
				builder.setNegativeButton("Validate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which){
						dialog.dismiss();
						final String mystring = getResources().getString(R.string.retry_license);
						InspectorOptions options = new InspectorOptions(prefs);
						LicenceManager.getInstance().reCheck(options.getKey());
						Toast.makeText(getApplicationContext(), mystring, Toast.LENGTH_LONG).show();
					}
				});
			}
			builder.show();
		}
		else
			showInstructions();
	}

	/**
	 * Shows the dialog only when the instructions preference (default true) and the
	 * showInstructions field are both set. Ticking the checkbox stores instructions as false, so
	 * it is not shown again. OK shows a hint toast near the top right when the list is empty.
	 */
	void showInstructions()
	{
		if (prefs.getBoolean("instructions", true) && showInstructions)
		{
			ContextThemeWrapper wrapper= new ContextThemeWrapper(this, R.style.DialogBaseTheme);
			LayoutInflater inflater= LayoutInflater.from(wrapper);
			
			View view= inflater.inflate(R.layout.dialog_instructions, null);
			{
				TextView tv= (TextView) view.findViewById(R.id.textView1);
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
				// setMargins takes pixels, so these are 5-pixel margins.
				mlp.setMargins(5, 5, 5, 5);
				tv.setText(Html.fromHtml(getString(R.string.instructions)));
			}

			CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox1);
 			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Reads the same per-product store as the prefs field.
					SharedPreferences prefs= getSharedPreferences(InspectorUtils.getProduct(), MODE_PRIVATE);
					prefs.edit().putBoolean("instructions", !isChecked).commit();
				}
			});
			
			new AlertDialog.Builder(wrapper).setTitle("Instructions").setView(view)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					if (adapter.isEmpty())
					{
						final String mystring = getResources().getString(R.string.select_options);
						ToastUtils.imageToast(MainActivity.this, mystring, R.drawable.ic_action_dark_checklist_new, 5, Gravity.TOP | Gravity.RIGHT, 0, ToastUtils.getActionBarHeight(MainActivity.this));
					}
				};
			}).show();
			
			// Cleared as soon as the dialog is shown, not when it is dismissed.
			showInstructions = false;
		}
	}

	/**
	 * Returns true only when app preferences are enabled and no inspector name is stored; it then
	 * shows a prompt whose OK opens the preferences screen, and the caller skips choosing a
	 * template.
	 */
	boolean configureCompany()
	{
        boolean lShow = false;
        if (!configuration_class.hasFeature( InspectorProductConfiguration.Feature.NoAppPreferences)) {
            final InspectorOptions options = new InspectorOptions(prefs);
            if (options.getInspector().length() == 0) {
                lShow = true;
                new AlertDialog.Builder(this).setTitle("Instructions")
                        .setMessage(R.string.configure_company)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                final Intent i = new Intent(MainActivity.this, AppPreferencesActivity.class);
                                startActivityForResult(i, RESULT_SETTINGS);
                            }

                            ;
                        }).show();
                return lShow;
            }
        }
        return lShow;
	}

	@Override
	protected void onResume()
	{
		// The list is rebuilt on each resume so files added or removed elsewhere appear. When it
		// is empty and the instructions dialog is turned off, the hint toast is shown here
		// instead.
		if (listView != null && adapter != null){
			adapter.refresh();
			if (adapter.isEmpty()){
				if (!prefs.getBoolean("instructions", true)){
					final String mystring = getResources().getString(R.string.select_options);
					
					ToastUtils.imageToast(MainActivity.this, mystring, R.drawable.ic_action_dark_checklist_new, 5, Gravity.TOP| Gravity.RIGHT, 0, ToastUtils.getActionBarHeight(MainActivity.this));
				}
			}
		}
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);

		{
			// Help and New Report are added in code with orders 100 and 200 and always shown in
			// the action bar.
			menu.add(0, R.id.menu_app_help, 100, "Help").setIcon(R.drawable.ic_action_help).setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, R.id.menu_new_report, 200, "New Report").setIcon(R.drawable.ic_action_dark_checklist_new).setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	/**
	 * Suggests a name from the current date and time in the yyyy-MM-dd_HH-mm pattern. OK with a
	 * non-empty name closes any open report and creates <reports>/<name>.rpt2.h2.db from
	 * templatePath; an empty name does nothing.
	 */
	void makeNewReport(final String templatePath)
	{
		final EditText txtE= new EditText(this);
		
		SimpleDateFormat df= (SimpleDateFormat) DateFormat.getDateTimeInstance();
		df.applyPattern("yyyy-MM-dd_HH-mm");
		
		txtE.setText(df.format(new Date()));
		new AlertDialog.Builder(this).setTitle("Report Name").setMessage("Enter a name for the new Report")
			.setView(txtE).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					String reportName= txtE.getText().toString();
					if (reportName.length() != 0)
					{
						if (ReportServiceHandler.getInstance().getReport() != null){
							try
							{
								ReportServiceHandler.getInstance().close();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						
						openReport(templatePath, pathReportsStorage+File.separator+reportName+".rpt2"+".h2.db", true);
					}
				};
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					txtE.setText("");
					dialog.dismiss();
					return;
		}}).show();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Keeps the checkable show_templates item in step with includeTemplates each time the menu
		// is prepared.
		final MenuItem item= menu.findItem(R.id.show_templates);
		if (item != null)
		{
			item.setChecked(includeTemplates);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The product configuration gets first chance at every item; the built-in ids below are
    	// handled only when it returns false, and the item always counts as handled.
    	if (!configuration_class.handleMenuItem(this, item)){
	        int itemId = item.getItemId();
	        if (itemId == R.id.menu_info) {
	        	final Intent i = new Intent(MainActivity.this, AboutActivity.class);
                startActivity(i);
	        } else if (itemId == R.id.menu_settings) {
	                final Intent j = new Intent(MainActivity.this, AppPreferencesActivity.class);
	                startActivityForResult(j, RESULT_SETTINGS);
	        } else if (itemId == R.id.show_templates) {
	        	// Flipping the flag and refreshing makes filesFilter swap between the report and
	        	// template listings.
	        	includeTemplates= !includeTemplates;
				item.setChecked(includeTemplates);
				adapter.refresh();
	        } else if (itemId == R.id.menu_new_report) {
                // The template chooser runs only when configureCompany did not prompt for company
                // setup.
                final boolean lShow = configureCompany();
                if (!lShow)
                    chooseTemplatedoNewReport();
	        } else if (itemId == R.id.menu_app_help) {
                Intent intent = new Intent(MainActivity.this, HelpActivity.class);
                startActivity(intent);
	        }
        }
        return true;
    }
	
	/**
	 * The progress dialog is shown in onPreExecute, before the background work runs. In the
	 * background a new report is created from the template, or an existing one is opened, and then
	 * MainReportActivity is started. Any exception is returned and shown as an error titled New
	 * Report Failed or Open Report Failed.
	 */
	void openReport(final String templatePath, final String reportPath, final boolean newReport)
	{
		new AsyncTask<Void, Void, Exception>()
		{
			private ProgressDialog progressDialog;
			final SharedPreferences prefs= getSharedPreferences(InspectorUtils.getProduct(), MODE_PRIVATE);
			@Override
			protected void onPreExecute()
			{
				final Report.REPORT_TYPE type= ReportServiceHandler.getReportFileType(reportPath);
				progressDialog =
					ProgressDialog.show(MainActivity.this, FileUtils.filename(reportPath),
						(type == Report.REPORT_TYPE.REPORT ? getText(R.string.loading_report) : getText(R.string.loading_template)), true);
			}
			
			@Override
			protected Exception doInBackground(Void... params)
			{
				Exception e= null;
				if (newReport) {
					// report.number is a counter: an empty value counts as 1, and only after a
					// successful creation is num+1 stored, so "7" numbers this report 7 and stores
					// "8".
					String s = prefs.getString("report.number", "1");
					if (s.length() == 0 || s.equals("")){
						s = "1";
					}

					int num = Integer.parseInt(s);

					try {
						doNewReport(templatePath, reportPath, num);
						prefs.edit().putString("report.number", Integer.toString(num + 1)).commit();
					} catch (Exception e1) {
						e = e1;
						e1.printStackTrace();
						return e1;
					}
				} else {
					try {
						// A false result from open is turned into an IOException, so the user sees
						// a message naming the file.
						if (!ReportServiceHandler.getInstance().open(new File(reportPath)))
							throw new IOException("The report " + FileUtils.fullfilename(reportPath) + " can not be opened");
					} catch (Exception e1) {
						e = e1;
						e1.printStackTrace();
						return e1;
					}
				}

				try {
					// Exceptions from reading the type are only printed and do not stop the editor
					// from starting.
					ReportServiceHandler.getInstance().getReport().getType();
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				// The editor gets the default template asset and the report path as extras.
				Intent i = new Intent(Intent.ACTION_EDIT, null, MainActivity.this, MainReportActivity.class);
				i.putExtra("RESULT_TEMPLATE_ASSET", "templates/default.jet");
				i.putExtra("RESULT_REPORT_PATH", reportPath);
				startActivity(i);

				return e;
			}
			
			@Override
			protected void onPostExecute(Exception result)
			{
				// Exceptions from dismissing the progress dialog are ignored so the error message
				// can still be shown.
				try{
					progressDialog.dismiss();
				} catch (Exception e) {
				}
				if (result!= null)
				{
		            MessageDialog.showErrorMessage(MainActivity.this, result.getMessage(), newReport ? "New Report Failed" : "Open Report Failed");
				}
			}
		}.execute((Void[]) null);
	}
	
	/**
	 * Removes any ExtraPartsAdapter registered in GlobalLookup, then in the background copies the
	 * template to the new path, opens the copy and sets its type before starting
	 * MainReportActivity with no extras. Any failure is shown as Opening template failed.
	 */
	void copyAndEditTemplate(final String templatePath, final String newTemplatePath, final Report.REPORT_TYPE newType)
	{
		GlobalLookup.getInstance().remove(ExtraPartsAdapter.class.getName());

		new AsyncTask<Void, Void, Exception>()
		{
			private ProgressDialog progressDialog;
		
			@Override
			protected void onPreExecute()
			{
				progressDialog=
					ProgressDialog.show(MainActivity.this, FileUtils.filename(newTemplatePath),
						getText(R.string.loading_template), true);
			}
			
			@Override
			protected Exception doInBackground(Void... params)
			{
				Exception e= null;
				
				try
				{
					final File in= new File(templatePath);
					final File out= new File(newTemplatePath);

					// An existing file of that name is kept; the copy is not written over it.
					if (out.exists())
						throw new IOException("The file " + FileUtils.fullfilename(newTemplatePath) + " already exists");
					FileUtils.copyFiles(in, out);

					ReportServiceHandler.getInstance().open(out);
					
					if (newType != null) ReportServiceHandler.getInstance().getReport().setType(newType);//TEMPLATE vs PARTIAL_REPORT (.tmpl2 vs .part2)
					ReportServiceHandler.getInstance().getReport().getType();
				}
				catch (Exception e1)
				{
					e= e1;
					e1.printStackTrace();
					return e;
				}
				
				Intent i= new Intent(Intent.ACTION_EDIT, null, MainActivity.this, MainReportActivity.class);
				startActivity(i);
				
				return e;
			}
			
			@Override
			protected void onPostExecute(final Exception result)
			{
				try{
					progressDialog.dismiss();
				} catch (Exception e) {
				}
				if (result!= null)
				{
		            MessageDialog.showErrorMessage(MainActivity.this, result.getMessage(), "Opening template failed");
		        }
		    }
		}.execute((Void[]) null);
	}
	
	/**
	 * Called from openReport's background work; it throws instead of reporting, so the caller
	 * shows failures. The copy is opened in the handler and stamped as a report with the given
	 * number.
	 */
	void doNewReport(final String templatepath, final String reportpath, final long num) throws Exception
	{
		// An existing report of that name is kept; the failure is shown as New Report Failed.
		if (new File(reportpath).exists())
			throw new IOException("The report " + FileUtils.fullfilename(reportpath) + " already exists");
		InputStream in;

		// Without a template path the bundled templates/default.jet asset is the source.
		if (templatepath != null && templatepath != ""){
			in = new FileInputStream(templatepath);
		}
		else{
			in = ResourcesUtils.openAssetFile(getAssets(), "templates/default.jet");
		}

		OutputStream out=  new FileOutputStream(reportpath);
		FileUtils.copyStream(in, out);
		out.close();
		in.close();

		ReportServiceHandler.getInstance().open(new File(reportpath));
		ReportServiceHandler.getInstance().getReport().setType(Report.REPORT_TYPE.REPORT);
		ReportServiceHandler.getInstance().getReport().setNumber(num);
	}

	/**
	 * Lists template and partial files from both storage paths. Exactly one match starts
	 * makeNewReport at once and returns its path. Otherwise a selection dialog opens, holding only
	 * Cancel when there are no matches, and null is returned; the menu handler ignores the return
	 * value.
	 */
	String chooseTemplatedoNewReport()
	{
		final FilesAdapter adapter= new FilesAdapter(new FilesAdapter.FilesFilter()
		{
			@Override
			public boolean accept(File pathname)
			{
				final String lowerfilePath = pathname.getAbsolutePath().toLowerCase();
				return lowerfilePath.endsWith(".part2.h2.db") || lowerfilePath.endsWith(".tmpl2.h2.db");
			}

			@Override
			public Drawable getIcon(String fullFilePath) {
				return tmplIcon;
			}
		}, pathReportsStorage, InspectorUtils.getInternalStoragePath(this));
		
		String filePath= null;
		
		if (!adapter.isEmpty() && 1 == adapter.getCount())
		{
			filePath= adapter.getFilePath(0);
			makeNewReport(filePath);
		}
		else
		{
			final AlertDialog dialog= new AlertDialog.Builder(this).setTitle("Select a Template")
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							return;
						}
					}).create();
			dialog.setCanceledOnTouchOutside(true);
			final ListView files= new ListView(this);
			files.setAdapter(adapter);
			
			files.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position,
					final long id)
				{
					dialog.dismiss();
					final String templatePath = adapter.getFilePath(position);
					makeNewReport(templatePath);
				}
			});
			
			// A long press shows the template's description when it has one.
			files.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(final AdapterView<?> parent, final View view,
					final int position, final long id)
				{
					final String desc= adapter.getDescription(position);
					if (desc!= null && desc.length()> 0)
					{
						AlertDialog dialog= new AlertDialog.Builder(MainActivity.this).setMessage(desc)
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
										return;
									}
								}).create();
						dialog.show();
					}
					return false;
				}
			});
			
			dialog.setView(files);
			dialog.show();
		}
		
		return filePath;
	}
	
	/**
	 * Sends links whose URL classifies as a report file type to DownloadActivity as ACTION_VIEW
	 * and loads every other URL in the same WebView. It always returns true, so the WebView never
	 * handles a link itself.
	 */
	private class InspectorWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			int type= InspectorUtils.reportFileType(url);
			if (InspectorUtils.UNKOWN_TYPE != type)
			{
				final Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url), MainActivity.this, DownloadActivity.class);
				startActivity(intent);
			}
			else
				view.loadUrl(url);
			return true;
		}
	};
}
