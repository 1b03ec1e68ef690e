/*
 * Drives the report editing screen: a list of report sections and subsections, with the chosen
 * section shown either in a fragment beside the list (two-pane layout) or in a separate activity
 * (one-pane layout). Selections arrive from the list fragment through onSelectedSection, which
 * saves the visible fragment before replacing it; Previous/Next menu items go through
 * markCompleted, then navigate, and back into onSelectedSection. A long press opens a command
 * dialog that adds, renames, duplicates, moves or deletes sections. Building the PDF runs
 * checkFlagsForPDF, then checkRequiredForPDF, then doPDF, then PDFTask. The task registers itself
 * in GlobalLookup under "PDFTask" so the progress dialog's cancel listener can reach it even when
 * the pdfTask field was never set.
 */
package com.dalvotro.inspector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.dalvotro.android.ResourcesUtils;
import com.dalvotro.inspector_core.R;
import com.dalvotro.main.GlobalLookup;
import com.dalvotro.main.HtmlUtils;
import com.dalvotro.main.LicenceManager;
import com.dalvotro.reporter.document.PDFHomeInspectionReportBase;
import com.dalvotro.reporter.document.PDFReportMakerBase;
import com.dalvotro.reporter.document.PDFReportMakerBase.Style;
import com.dalvotro.reporter.report.Report;
import com.dalvotro.reporter.report.Report.SECTION_TYPE;
import com.dalvotro.reporter.report.Report.Section;
import com.dalvotro.reporter.report.Report.Sections;
import com.dalvotro.reporter.report.ReportServiceHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements the callbacks of the sections list fragment and the items fragment, so both report
 * clicks back here rather than acting on their own.
 */
public class MainReportActivity extends SherlockFragmentActivity implements ReportSectionsFragment.OnSectionNavSelectedSectionListener, ReportItemsFragment.OnItemListener {
	/**
	 * Found in the layout by id in onCreate; its list is filled by adapter and is also used to
	 * reselect rows after navigation and child activities.
	 */
	ReportSectionsFragment sectionsFragment;
    /**
     * The fragment currently in the placeholder in two-pane mode. It is saved before each new
     * selection replaces it, and markCompleted inspects it to decide whether to offer completion.
     */
    private ReportFragment currentFragment;
    /**
     * Extra non-section parts come from the configuration only for REPORT and PARTIAL_REPORT; any
     * other case gets an empty adapter, so the later contains and getParts calls always have an
     * object.
     */
    ExtraPartsAdapter extraParts;
    ReportSectionAdapter adapter;
    InspectorProductConfiguration configuration_class;
    MenuItem hintMenu;

    /**
     * Decides which menu items exist, whether the completion prompt and PDF hint appear, and
     * whether extra parts are loaded.
     */
    Report.REPORT_TYPE reportType;
    /**
     * Refreshed on every non-extra section selection; the hint menu item is shown only while it
     * has entries.
     */
    Object[] hints = null;
    /**
     * Tag-stripped name of the last long-pressed section or subsection, reused as the subject of
     * the delete confirmation.
     */
    String title;

	/**
	 * Id passed to showDialog by PDFTask and matched in onCreateDialog.
	 */
	final int PDF_PROGRESS_DIALOG = 1;
	private ProgressDialog progress;
	/**
	 * Only the no-style branch of doPDF assigns this field; the other branches keep the task in a
	 * local, so cancellation falls back to GlobalLookup.
	 */
	PDFTask pdfTask;


	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this stays
		// above the layout call.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getSherlock().setProgressBarIndeterminateVisibility(false);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_main_report);
        
	    // The configuration is looked up by its class name and cast, so it must already be
	    // registered before this activity starts.
	    configuration_class =  (InspectorProductConfiguration)GlobalLookup.getInstance().get(InspectorProductConfiguration.class.getName());
        configuration_class.setCurrentActivity(this);

        // If the report cannot be read, the type falls back to UNDEFINED. That hides the report
        // menu items, skips the completion prompt and leaves extra parts empty.
        try {
	        reportType = ReportServiceHandler.getInstance().getReport().getType();
        } catch (Exception e1) {
			e1.printStackTrace();
			reportType = Report.REPORT_TYPE.UNDEFINED;
        }
        
        if (reportType == Report.REPORT_TYPE.PARTIAL_REPORT || reportType == Report.REPORT_TYPE.REPORT)
        	extraParts = configuration_class.getExtraPartsAdapter();    	

        if (extraParts == null)
        	extraParts = new ExtraPartsAdapter();    	

	    // Static and read from a layout-dependent boolean resource, so the other activities of the
	    // app see the same pane mode.
	    isMultiPane = getResources().getBoolean(R.bool.has_two_panes);

	    sectionsFragment = (ReportSectionsFragment) getSupportFragmentManager().findFragmentById(R.id.sections_frag);
	    
		    getIntent();
		    
		    try {
			    // If this throws, adapter stays null and the list is left without data.
			    adapter = new ReportSectionAdapter(this, !isMultiPane, ReportServiceHandler.getInstance().getReport(), extraParts.getParts());
		        sectionsFragment.setListAdapter(adapter);
		    } catch (Exception e) {
				e.printStackTrace();
		    }
	    
	    // keep track of fragments, so we don't have
	    // to keep hammering PM.
	    if(isMultiPane)
	    	fragCache = new HashMap<Class<?>, ReportFragment>();

	}

    HashMap<Class<?>, ReportFragment> fragCache;
    
    /**
     * Hands the handler's current report to the framework so it is kept across a configuration
     * change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
      // retain the report across configuration changes
      return ReportServiceHandler.getInstance().getReport();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The required-items entry is dropped when the report has none, so the menu never opens an
		// empty list.
		if (reportType == Report.REPORT_TYPE.REPORT) {
			MenuInflater menuInflater = getSupportMenuInflater();
			menuInflater.inflate(R.menu.activity_main_report, menu);

			if (!ReportServiceHandler.getInstance().getReport().hasRequiredItems())
				menu.removeItem(R.id.menu_required_items);
		}

		// Added hidden; onSelectedSection makes it visible only for a section that has helpful
		// hints.
		hintMenu = menu.add(0, R.id.menu_report_helpfulhint, 0, "Veiw Helpful Hint");
		hintMenu.setIcon(R.drawable.ic_action_dark_helpfulhint);
    	hintMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	hintMenu.setVisible(false);

		if (reportType == Report.REPORT_TYPE.REPORT) {
			menu.add(0,R.id.menu_pdf,0,"Produce the Report PDF").setIcon(R.drawable.ic_action_dark_pdf_file).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0,R.id.menu_view_summary,0,"View Report Summary").setIcon(R.drawable.ic_action_dark_checklist_summary).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		// Previous/Next appear only in two-pane mode, where the content changes in place; in
		// one-pane mode the child activities handle moving on.
		if (isMultiPane) {
			menu.add(0, R.id.menu_nav_prev, 0, "Previous").setIcon(R.drawable.ic_navigation_previous_item)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			menu.add(0, R.id.menu_nav_next, 0, "Next")
			.setIcon(R.drawable.ic_navigation_next_item)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return true;
	}

	/**
	 * Direction 1 is previous and 2 is next, as passed on to navigate. The prompt appears only
	 * when the visible fragment is an items fragment whose subsection has unsaved changes and is
	 * not yet COMPLETED. Yes, No and cancel all still navigate, and the early return stops a
	 * second navigation from the bottom of the method. If setting the flag or saving throws, the
	 * Yes path does not navigate.
	 */
	void markCompleted(final int direction) {
		if (reportType == Report.REPORT_TYPE.REPORT) {
			try {
				if (this.currentFragment instanceof ReportItemsFragment) {
					final ReportItemsFragment frag = (ReportItemsFragment) this.currentFragment;
					if (frag.subsection != null && frag.hasChanges() && frag.subsection.getFlag() != Report.SECTION_FLAG_TYPE.COMPLETED) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(InspectorUtils.buildSectionBreadcrumb( frag.subsection ));
						builder.setMessage("Do you wish to mark the section as complete?");
						builder.setCancelable(true);
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								navigate(direction);
							}
						});
						builder.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							
								try {
									
									frag.subsection.setFlag(Report.SECTION_FLAG_TYPE.COMPLETED);
									frag.subsection.save();
									navigate(direction);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						builder.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								navigate(direction);
							}
						});
						AlertDialog dialog = builder.create();
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		navigate(direction);
	}


    
	/**
	 * Works on report positions read from the adapter, then converts them to list positions,
	 * selects that row and replays it through onSelectedSection as a plain click with no view. It
	 * always returns false, and any exception only leaves the selection where it was.
	 */
	boolean navigate(int direction) {
		int currentSectionPos = adapter.getSelectedSectionPosition();
		int currentSubSectionPos = adapter.getSelectedSubSectionPosition();
		
		
		try {
			switch (direction) {
			case 1:
				// previous...
				if (currentSubSectionPos > 0)
					currentSubSectionPos--;
				else {
					// Walks back to the nearest earlier section with subsections and takes its
					// last one; an empty section gives size minus 1 = -1 and keeps the loop going.
					// Example: from section 3, subsection 0, with section 2 empty and 4
					// subsections in section 1, it stops at section 1, subsection 3.
					while (currentSectionPos > 0) {
						currentSectionPos--;
						currentSubSectionPos = (ReportServiceHandler.getInstance()
								.getReport().getSection(currentSectionPos).getSubSections().size() - 1);
						// the beginning...
						if (currentSubSectionPos != -1) {
							break;
						}
					}
					// Reached section 0 either at its first subsection or with none at all (-1),
					// so the start of the report is reported.
					if (currentSectionPos == 0
							&& (currentSubSectionPos == 0 || currentSubSectionPos == -1)) {

						Toast.makeText(MainReportActivity.this,
								"You are at the begining of the report sections",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;

			case 2:
				// next..
				if (currentSubSectionPos < ReportServiceHandler.getInstance()
						.getReport().getSection(currentSectionPos)
						.getSubSections().size() - 1)
					currentSubSectionPos++;
				else {

					// Moves to subsection 0 of the following section and repeats while that
					// section is empty; at the last section it breaks and leaves the positions
					// unchanged. Example: at the last subsection of section 1 with section 2
					// empty, it lands on section 3, subsection 0.
					do {
						// the end...
						if (currentSectionPos < ReportServiceHandler
								.getInstance().getReport().getSections().size() - 1) {
							currentSectionPos++;
							currentSubSectionPos = 0;
						} else {
							break;
						}
					} while (0 == ReportServiceHandler.getInstance()
							.getReport().getSection(currentSectionPos)
							.getSubSections().size());
					
					if (currentSectionPos == ReportServiceHandler.getInstance().getReport().getSections().size() - 1 &&
							currentSubSectionPos == ReportServiceHandler.getInstance()
									.getReport().getSection(currentSectionPos)
									.getSubSections().size() - 1) {
						Toast.makeText(MainReportActivity.this,
								"You are at the end of the report sections",
								Toast.LENGTH_SHORT).show();
					}
				}
				
				break;
			}
			// The adapter translates report positions back into the list's group and child
			// positions before the row is selected.
			int goupPos = adapter.getActualGroupPosition(currentSectionPos);
			int childPos = adapter.getActualChildPosition(currentSubSectionPos);
			
			adapter.setSelectedPositions(goupPos, childPos);
			sectionsFragment.list.setSelectedChild(goupPos, childPos, true);
			onSelectedSection(null,false,goupPos,childPos);


		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The product configuration gets the first chance at every menu item; only items it does
		// not handle fall through to the cases below.
		if (configuration_class.handleMenuItem(this, item)) {
			return true;
		} else {
			int currentSectionPos = adapter.getSelectedSectionPosition();
			int currentSubSectionPos = adapter.getSelectedChildPosition();

			// Handle item selection
			int itemId = item.getItemId();
			if (itemId == android.R.id.home) {
				NavUtils.navigateUpFromSameTask(this);
				return true;
			} else if (itemId == R.id.menu_pdf) {
				// make the pdf...
				checkFlagsForPDF();
				return true;
				
			} else if (itemId == R.id.menu_flagged_items) {
				Intent i = new Intent(Intent.ACTION_VIEW, null, this, ReportItemsFlaggedActivity.class);
				startActivity(i);
				return true;

			} else if (itemId == R.id.menu_required_items) {
				Intent i = new Intent(Intent.ACTION_VIEW, null, this, ReportItemsRequiredActivity.class);
				startActivity(i);
				return true;
				
			} else if (itemId == R.id.menu_report_helpfulhint) {
				try {
					// Reads the hints straight from the section at the adapter's selected position
					// and passes them to the hint activity as the HELP_UUIDS extra.
					Report.Section section = ReportServiceHandler.getInstance().getReport().getSections().get(adapter.getSelectedSectionPosition());
					Intent i = new Intent(Intent.ACTION_VIEW, null, this, HelpfulHintActivity.class);
					i.putExtra("HELP_UUIDS",section.getHelpfulHints());
					startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
				
			} else if (itemId == R.id.menu_view_summary) {
				Intent i = new Intent(Intent.ACTION_VIEW, null, this, ReportItemsSummaryActivity.class);
				startActivity(i);
				return true;
			
			} else if (itemId == R.id.menu_nav_prev) {
				// Prev and next go through markCompleted, so a changed subsection can be flagged
				// COMPLETED before leaving it.
				markCompleted(1);
				return true;
				
			} else if (itemId == R.id.menu_nav_next) {
				markCompleted(2);
				return true;
			
			} else {
				return super.onOptionsItemSelected(item);			
			} 
		}
	}
    @Override
    protected void onDestroy () {
    	super.onDestroy();
    }
	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onResume() {
		// Selection paths turn the spinner on before starting a child activity, so it is cleared
		// when this screen returns.
		getSherlock().setProgressBarIndeterminateVisibility(false);
		super.onResume();

		
		// The build-PDF hint toast keeps appearing on each resume of a full report until doPDF has
		// stored made_pdf as true.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("made_pdf",false) && reportType == Report.REPORT_TYPE.REPORT) {
			final String mystring=getResources().getString(R.string.help_build_pdf);

			ToastUtils.imageToast(this, mystring, R.drawable.ic_action_dark_pdf_file,5,Gravity.TOP|Gravity.RIGHT, 0, ToastUtils.getActionBarHeight(this));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	


	/**
	 * Request code for ReportItemsActivity, matched in onActivityResult to reselect the section
	 * the child finished on.
	 */
	static final int MY_CHILD_ACTIVITY =  0xdead;
	public static boolean isMultiPane;
	@Override
	public void onSelectedSection(View thisControl,boolean isLongClick, int section_pos, int subsection_pos) {
		
		try {
			Report.Report_part part = adapter.getPart(section_pos);
			// The outgoing fragment saves its item before anything replaces it, so edits are not
			// lost on switching.
			if (isMultiPane && currentFragment != null) {
				// save the current fragment...
				currentFragment.saveItem();
				
			}
			
			// Extra parts are not report sections: in two-pane mode a new fragment of the
			// configured class is created by reflection each time, without the cache; in one-pane
			// mode their activity is started.
			if (extraParts.contains(part)) {
				if (isMultiPane) {
					// still have to load the 'extra' part
					currentFragment = (ReportFragment) extraParts.getFragmentClass(part).newInstance();
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.fragment_placeholder, currentFragment);
					ft.commit();	
				} else {
					getSherlock().setProgressBarIndeterminateVisibility(true);
					Intent i = new Intent(Intent.ACTION_VIEW, null, this, extraParts.getActivityClass(part));
					startActivity(i);
				}
			} else {
				
				Section section = (Section)part;
				hints = section.getHelpfulHints();
				hintMenu.setVisible(hints.length > 0 ? true : false);

				// Converts list positions into report positions for the fragments and intents
				// below.
				int currentSectionPos = adapter.getActualSectionPosition(section_pos);
				int currentSubSectionPos = adapter.getActualSubSectionPosition(subsection_pos);
				
                if (!isLongClick) {
                    if (isMultiPane) {
                        getSherlock().setProgressBarIndeterminateVisibility(true);
                        // getting the fragment from cache
                        if (subsection_pos != -1) {
                            // One items fragment is reused for every subsection and retargeted
                            // with setReportPath; clearing focus keeps a focused field of the
                            // previous subsection from carrying over.
                            currentFragment = fragCache.get(ReportItemsFragment.class);
                            if (currentFragment == null) {
                                currentFragment = new ReportItemsFragment();
                                fragCache.put(ReportItemsFragment.class, currentFragment);
                            } else {
								// Clear focus when we change item.
								View currentFocus = getCurrentFocus();
								if (currentFocus != null) {
									currentFocus.clearFocus();
								}


                            }
                            currentFragment.setReportPath(currentSectionPos, currentSubSectionPos, -1);
                        } else {
                            final SECTION_TYPE type = section.getType();

                            // A group row shows the cached page fragment for PAGE sections and the
                            // cached overview fragment for OVERVIEW sections.
                            if (SECTION_TYPE.PAGE == type) {
                                currentFragment = fragCache.get(ReportPageFragment.class);
                                if (currentFragment == null) {
                                    currentFragment = new ReportPageFragment();
                                    fragCache.put(ReportPageFragment.class, currentFragment);
                                }
                                currentFragment.setReportPath(currentSectionPos, currentSubSectionPos, -1);
                            } else if (SECTION_TYPE.OVERVIEW == type) {
                                currentFragment = fragCache.get(ReportOverviewFragment.class);
                                if (currentFragment == null) {
                                    currentFragment = new ReportOverviewFragment();
                                    fragCache.put(ReportOverviewFragment.class, currentFragment);
                                }
                                currentFragment.setReportPath(currentSectionPos, currentSubSectionPos, -1);
                            }
                        }

                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.fragment_placeholder, currentFragment);
                        ft.commit();
                        getSherlock().setProgressBarIndeterminateVisibility(false);

                        return;
					} else {
						// In one-pane mode, child 0 stands for the section's own page or overview
						// when the adapter shows an overview row. Other children open the items
						// activity for a result, so the list can follow where the user ended up.
						if (subsection_pos != -1) {
							// not page, subsection...
							if (subsection_pos == 0 && adapter.showOverview()) {
								// overview...
								if (SECTION_TYPE.PAGE == section.getType()) {
									getSherlock().setProgressBarIndeterminateVisibility(true);
									Intent i = new Intent(Intent.ACTION_VIEW, null, this, ReportPageActivity.class);
									i.putExtra("SECTION_POSITION", currentSectionPos);
									i.putExtra("SUBSECTION_POSITION", currentSubSectionPos);
									startActivity(i);
								} else {
									getSherlock().setProgressBarIndeterminateVisibility(true);
									Intent i = new Intent(Intent.ACTION_VIEW, null, this, ReportOverviewActivity.class);
									i.putExtra("SECTION_POSITION", currentSectionPos);
									i.putExtra("SUBSECTION_POSITION", currentSubSectionPos);
									startActivity(i);
								}
							} else {
								getSherlock().setProgressBarIndeterminateVisibility(true);
								Intent i = new Intent(Intent.ACTION_VIEW, null, this, ReportItemsActivity.class);
								i.putExtra("SECTION_POSITION", currentSectionPos);
								i.putExtra("SUBSECTION_POSITION", currentSubSectionPos);
								startActivityForResult(i, MY_CHILD_ACTIVITY);
							}
							return;
						} else {
							// A group row opens an activity only for a PAGE section without
							// subsections, or an OVERVIEW section when no overview row is listed;
							// other group rows do nothing on a plain click.
							if (SECTION_TYPE.PAGE == section.getType() && 0 == section.getSubSections().size()) {
								getSherlock().setProgressBarIndeterminateVisibility(true);
								Intent i = new Intent(Intent.ACTION_VIEW, null, this, ReportPageActivity.class);
								i.putExtra("SECTION_POSITION", currentSectionPos);
								i.putExtra("SUBSECTION_POSITION", currentSubSectionPos);
								startActivity(i);
								
								return;
							} else if (SECTION_TYPE.OVERVIEW == section.getType() && (!adapter.showOverview())) {
								getSherlock().setProgressBarIndeterminateVisibility(true);
								Intent i = new Intent(Intent.ACTION_VIEW, null, this, ReportOverviewActivity.class);
								i.putExtra("SECTION_POSITION", currentSectionPos);
								i.putExtra("SUBSECTION_POSITION", currentSubSectionPos);
								startActivity(i);
								
								return;
							}

						}
					}

				} 
                if (isLongClick){
					if (subsection_pos != -1) {
						// currentSubSectionPos is the report index, so it picks the long-pressed
						// subsection from the section's list.
						title = HtmlUtils.removeTags(section.getSubSections().get(currentSubSectionPos).getName());
					} else {
						title = HtmlUtils.removeTags(section.getName());
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(title);
					builder.setCancelable(true);

					// Keys are string resource ids of the commands and values their labels; the
					// clicked index is mapped back through keySet, which iterates in the same
					// order as values for the same map.
					Map<Integer, CharSequence> commands = ResourcesUtils.getTextArrayMap(getResources(), R.array.sections_commands);
					builder.setItems(commands.values().toArray(new CharSequence[]{}),
							new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							Integer id = (Integer)(commands.keySet().toArray())[which];
							if (id == R.string.menu_section_open) {
								// expand if this is a section, select if a subsection
								if (-1 == subsection_pos) {
									// On a group row Open only expands it; on a subsection row it
									// replays the selection as a plain click.
									sectionsFragment.list.expandGroup(section_pos);
								} else {
									onSelectedSection(thisControl,false,section_pos,subsection_pos);
								}

							} else if (id == R.string.menu_section_duplicate) {
								dialog.dismiss();
								sectionsFragment.duplicateSelected();


							} else if (id == R.string.menu_section_add) {
								dialog.dismiss();
								LayoutInflater vi = (LayoutInflater) MainReportActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								final View view = vi.inflate(R.layout.dialog_new_section, null);
								// This section is the list fragment's selected section, not the
								// long-pressed one the outer code read.
								final Section section = sectionsFragment.getSelectedSection();
								AlertDialog.Builder builder = new AlertDialog.Builder(MainReportActivity.this);
								builder.setView(view);
								builder.setTitle("Add Section");
								builder.setPositiveButton("Ok", new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										EditText et = (EditText)view.findViewById(R.id.editText1);
										String name = et.getText().toString();
										if (name.length() == 0) {
											Toast.makeText(MainReportActivity.this,
													"Name is required",
													Toast.LENGTH_LONG).show();
										} else {
											dialog.dismiss();
											// Type defaults to OVERVIEW; radio1 makes it
											// SUBSECTION and radio2 makes it PAGE, with radio2
											// checked last.
											SECTION_TYPE type = SECTION_TYPE.OVERVIEW;
											RadioButton rb = (RadioButton)view.findViewById(R.id.radio1);
											if (rb.isChecked())
												type = SECTION_TYPE.SUBSECTION;
											rb = (RadioButton)view.findViewById(R.id.radio2);
											if (rb.isChecked())
												type = SECTION_TYPE.PAGE;

											try {
												Report.Section newSection = ReportServiceHandler.getInstance().getReport().newSection(type);
												newSection.setName(name);
												// A new subsection goes at the end of the selected
												// overview's subsections, or at the end of the
												// parent's list when a subsection is selected.
												if (type == SECTION_TYPE.SUBSECTION && section.getType() == SECTION_TYPE.OVERVIEW ) {
													section.getSubSections().add(newSection);
												} 
												if (type == SECTION_TYPE.SUBSECTION && section.getType() == SECTION_TYPE.SUBSECTION ) {
													section.getParentSection().getSubSections().add(newSection);

												} 
												// A new top-level OVERVIEW or PAGE is inserted at
												// the index of the selected section, or of its
												// parent, so it lands just before it. Example:
												// selected at index 2 gives a new section at 2, and
												// the old one moves to 3.
												if (type == SECTION_TYPE.OVERVIEW || type == SECTION_TYPE.PAGE) {
													Report report = ReportServiceHandler.getInstance().getReport();
													Sections sections = report.getSections();
													int pos = sections.indexOf(section.getType() == SECTION_TYPE.SUBSECTION ? section.getParentSection() : section);
													sections.add(pos,newSection);
												}
												// The selected section is saved and the list
												// refreshed for every type, whichever branch added
												// the new section.
												section.save();
												adapter.notifyDataSetChanged();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								});
								builder.setNegativeButton("Cancel",null);
								builder.create().show();									
							} else if (id == R.string.menu_section_edit) {
								dialog.dismiss();
								LayoutInflater vi = (LayoutInflater) MainReportActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								final View view = vi.inflate(R.layout.dialog_edit_name, null);
								final Section section = sectionsFragment.getSelectedSection();
								final EditText et = (EditText)view.findViewById(R.id.editText1);
								try {
									// The edit box starts with the current name without tags;
									// whatever is typed, even empty text, is saved as the new
									// name.
									et.setText(HtmlUtils.removeTags(section.getName()));
								} catch (Exception e) {
									e.printStackTrace();
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(MainReportActivity.this);
								builder.setView(view);
								builder.setTitle("Edit Section");
								builder.setPositiveButton("Ok", new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										dialog.dismiss();
										String name = et.getText().toString();
										try {
											section.setName(name);
											section.save();
											adapter.notifyDataSetChanged();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
								builder.setNegativeButton("Cancel",null);
								builder.create().show();									

							} else if (id == R.string.menu_section_moveup) {
								dialog.dismiss();
								// The fragment returns false when the selection cannot move
								// further, and only then is the boundary toast shown.
								if (!sectionsFragment.moveUpSelected())
									Toast.makeText(MainReportActivity.this,
											"You are at the begining of the report sections",
											Toast.LENGTH_SHORT).show();
								

							} else if (id == R.string.menu_section_movedown) {
								dialog.dismiss();
								if (!sectionsFragment.moveDownSelected())
									Toast.makeText(MainReportActivity.this,
											"You are at the end of the report sections",
											Toast.LENGTH_SHORT).show();
								
								
							} else if (id == R.string.menu_section_delete) {

								AlertDialog.Builder builder = new AlertDialog.Builder(MainReportActivity.this);
								builder.setTitle("Confirm");
								try {
									// Uses the title stored at long press to name what is about to
									// be deleted.
									builder.setMessage("Are you sure you want to delete " + HtmlUtils.removeTags(title) + " ?\n(Note: Depending on section size, this can take a significant amount of time.\nRemember, empty sections will not be included in the report.)");
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								builder.setPositiveButton("YES",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {

												dialog.dismiss();
												sectionsFragment.deleteSelected();


											}
										});
								builder.setNegativeButton("NO",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
								builder.create().show();
								// The command list closes as the confirmation opens; deleting
								// happens only on YES.
								dialog.dismiss();

							} else {								
								dialog.dismiss();
							}

						}
					});
					AlertDialog dialog = builder.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Left empty; item rows are handled in onClickedItem.
	 */
	@Override
	public void onSelectedItem(ReportItemsFragment.SELECTION_TYPE selectionType, boolean isLongClick,
			int section_pos, int subsection_pos, int item_pos) {
	}


    /**
     * First gate of PDF building. Unless the product has NoFlagCheck, any flagged item asks for
     * confirmation with its count, for example 3 gives "There are 3 Flagged Items."; YES, or no
     * flags, moves on to the required-item check.
     */
    void checkFlagsForPDF() {
        if (!this.configuration_class.hasFeature(InspectorProductConfiguration.Feature.NoFlagCheck)) {
            Report.Item[] flagged = ReportServiceHandler.getInstance().getReport().findFlaggedItems();
            if (flagged.length > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Confirm");
                builder.setMessage("There are " + Integer.toString(flagged.length)
                        + " Flagged Items.\nDo you still wish to build the PDF?");
                builder.setPositiveButton("YES",	new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        checkRequiredForPDF();
                    }
                });
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else {
                checkRequiredForPDF();
            }
        } else {
            checkRequiredForPDF();
        }
    }

    void checkRequiredForPDF() {
        if (!this.configuration_class.hasFeature(InspectorProductConfiguration.Feature.NoRequiredCheck)) {
            boolean warn = false;
            Report.Item[] required = ReportServiceHandler.getInstance().getReport().findRequiredItems();
			// One required item without comments is enough to warn; an item whose check throws is
			// logged and not counted.
			for (Report.Item item : required) {
				try {
					if (!item.hasComments())
						warn = true;
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

            if (warn == true) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Confirm");
                builder.setMessage("There are Required Items that do not have comments.\nDo you still wish to build the PDF?");
                builder.setPositiveButton("YES",	new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        doPDF();
                    }
                });
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else
                doPDF();
        } else {
            doPDF();
        }
    }

    /**
     * Records made_pdf first, so the onResume hint stops even if the style choice is then
     * dismissed.
     */
    void doPDF() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("made_pdf", true).commit();

        InspectorOptions options = new InspectorOptions(getSharedPreferences(InspectorUtils.getProduct(), Context.MODE_PRIVATE));

        final PDFReportMakerBase reportMaker = configuration_class.getReportMaker(this);

        LicenceManager instance = LicenceManager.getInstance();
        // Without a valid licence the maker is set to trial mode and the trial text must be
        // acknowledged before the style choice and build.
        if (!instance.isOk()) {
            reportMaker.setTrial(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Trial Mode");
            builder.setMessage(Html.fromHtml(PDFHomeInspectionReportBase.trialText));
            builder.setCancelable(true);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // With styles available the user picks one from their menuItem labels, and the
                    // chosen style is set on the maker before the task runs; with none the task
                    // starts directly.
                    if (reportMaker.getStyles().length > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainReportActivity.this);
                        builder.setTitle("PDF Report Type");
                        final Style[] styles = reportMaker.getStyles();
                        String[] cmds = new String[styles.length];
                        for (int i = 0; i < styles.length; i++) {
                            cmds[i] = styles[i].menuItem;
                        }
                        builder.setItems(cmds, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                reportMaker.setStyle(styles[which]);
                                PDFTask pdfTask = new PDFTask(MainReportActivity.this, reportMaker);
                                pdfTask.execute();
                            }
                        });
                        builder.create().show();
                    } else {
                        PDFTask pdfTask = new PDFTask(MainReportActivity.this, reportMaker);
                        pdfTask.execute();
                    }

                }
            });
            builder.show();
        } else {
            if (reportMaker.getStyles().length > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("PDF Report Type");
                builder.setCancelable(true);
                final Style[] styles = reportMaker.getStyles();
                String[] cmds = new String[styles.length];
                for (int i = 0; i < styles.length; i++) {
                    cmds[i] = styles[i].menuItem;
                }
                builder.setItems(cmds, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        reportMaker.setStyle(styles[which]);
                        PDFTask pdfTask = new PDFTask(MainReportActivity.this, reportMaker);
                        pdfTask.execute();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            } else {
                pdfTask = new PDFTask(this, reportMaker);
                pdfTask.execute();
            }
        }

    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Uses the managed dialog API: the progress dialog is built once per showDialog call until
        // PDFTask calls removeDialog, and stored in GlobalLookup so the task can dismiss it.
        Dialog dialog;
        switch (id) {
            case PDF_PROGRESS_DIALOG:
                progress = new ProgressDialog(this);
                progress.setTitle(R.string.app_name);
                progress.setMessage(getText(R.string.making_pdf));
                progress.setCancelable(true);
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// When the field was never set, the task is found through GlobalLookup,
						// where every PDFTask registers itself on construction; cancel(true) also
						// interrupts the background thread.
						if (pdfTask == null) {
			    	        pdfTask = (PDFTask)GlobalLookup.getInstance().get("PDFTask");
						}
						if (pdfTask != null) {					
							pdfTask.cancel(true);
							Toast.makeText(MainReportActivity.this, "PDF Cancelled", Toast.LENGTH_LONG).show();
						}
						
					}});
                GlobalLookup.getInstance().put("PDF_PROGRESS_DIALOG", progress);
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }
        return dialog;
    }

	@Override
	public void onClickedItem(
			ReportItemsFragment.SELECTION_TYPE selectionType,
			int section_pos, int subsection_pos, int item_pos) {
		
		// A row selection opens the single item screen with its section, subsection and item
		// positions; a completion redraws that section row so its new state shows.
		if (selectionType == ReportItemsFragment.SELECTION_TYPE.LIST_SELECTION) {
			// handle a row selection
			getSherlock().setProgressBarIndeterminateVisibility(true);
			Intent i = new Intent(Intent.ACTION_VIEW, null, this, ReportItemActivity.class);
			i.putExtra("SECTION_POSITION", section_pos);
			i.putExtra("SUBSECTION_POSITION", subsection_pos);
			i.putExtra("ITEM_POSITION", item_pos);
			startActivity(i);

		}
		if (selectionType == ReportItemsFragment.SELECTION_TYPE.COMPLETE_SELECTION) {
			// handle a completing a section
			sectionsFragment.invalidateSectionView(section_pos,subsection_pos);
		} 
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  switch(requestCode) { 
	    case (MY_CHILD_ACTIVITY) : { 
	      // Only the items activity's request code is handled; on RESULT_OK its extras must carry
	      // both positions, which are converted to list positions and selected.
	      if (resultCode == Activity.RESULT_OK) { 
	        Bundle results = data.getExtras();
	        int sectionPos = results.getInt("SECTION_POSITION");
	        int subSectionPos = results.getInt("SUBSECTION_POSITION");
			int goupPos = adapter.getActualGroupPosition(sectionPos);
			int childPos = adapter.getActualChildPosition(subSectionPos);
			sectionsFragment.setSelection(goupPos, childPos); 
	      } 
	      break; 
	    } 
	  } 
	}
	
    
    /**
     * Builds the PDF off the main thread while a partial wake lock keeps the CPU running and a
     * progress dialog is shown. doInBackground returns null on success or the exception text on
     * failure.
     */
    private class PDFTask extends AsyncTask<Void, Void, String> {
    	private PowerManager.WakeLock mWakeLock;
        private Context context;
        private PDFReportMakerBase reportMaker;
        private String path;
        private SharedPreferences prefs;

		/**
		 * AsyncTask calls this instead of onPostExecute after cancel, so the wake lock and
		 * registrations must be cleaned up here too.
		 */
		@Override
		protected void onCancelled() {
			reportMaker.cancel();
			if (mWakeLock != null && mWakeLock.isHeld())
				mWakeLock.release();
			// As in onPostExecute, so the next cancel reaches the next task and not this one.
			if (GlobalLookup.getInstance().get("PDFTask") == this)
				GlobalLookup.getInstance().remove("PDFTask");
			if (pdfTask == this)
				pdfTask = null;
			super.onCancelled();
		}
		

        PDFTask(Context context, PDFReportMakerBase reportMaker) {
            this.context = context;
            this.reportMaker = reportMaker;
            path = InspectorUtils.getStoragePath(context);
            prefs = getSharedPreferences(InspectorUtils.getProduct(), Context.MODE_PRIVATE);
	        // Registering on construction lets the progress dialog's cancel listener find the
	        // newest task; a later task replaces the entry.
	        GlobalLookup.getInstance().put("PDFTask", this);
        }

        @Override
        protected void onPreExecute() {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU awake during a long report build even if the
            // screen turns off; it is released in onPostExecute or onCancelled.
            this.mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,getClass().getName());
            this.mWakeLock.acquire();
            showDialog(PDF_PROGRESS_DIALOG, null);
        }

        @Override
        protected String doInBackground(Void... params) {
        	String s = null;
        	
            try {
            	// Exceptions become the result string, so the main thread reports them in a toast
            	// instead of failing.
            	reportMaker.doReport();
    	        if (isCancelled()) 
    	        	reportMaker.cancel();
            } catch (Exception e) {
            	e.printStackTrace();
            	s = e.toString();
            } finally {
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            // Balances the acquire in onPreExecute.
            this.mWakeLock.release();
            
           	try {
	           	// Exceptions while dismissing are ignored so the result toast and unregistering
	           	// below still run; removeDialog makes the next showDialog build a fresh dialog.
	           	ProgressDialog progress = (ProgressDialog)GlobalLookup.getInstance().get("PDF_PROGRESS_DIALOG");
	           	if (progress != null)
	           		progress.dismiss();
	          	removeDialog(PDF_PROGRESS_DIALOG);
           	} catch (Exception e1) {
           	}

           	// A null result means success; the exact string CANCELLED gets its own toast, and any
           	// other text is shown as an error.
           	if (result != null) {
           		if ("CANCELLED".equals(result)) {
           			Toast.makeText(context, "PDF Cancelled", Toast.LENGTH_LONG).show();	
           		} else {
           			Toast.makeText(context, "PDF error: " + result, Toast.LENGTH_LONG).show();
           		}
           	} else {
           		Toast.makeText(context, "PDF Built", Toast.LENGTH_LONG).show();
           	}
            // Unregisters the finished task so a later cancel cannot reach it.
            GlobalLookup.getInstance().remove("PDFTask");
           	pdfTask = null;
        }

		
    }
}
