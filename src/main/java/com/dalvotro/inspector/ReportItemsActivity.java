/*
 * Shows the items of one report subsection through ReportItemsFragment and lets the user step to
 * the previous or next non-empty subsection across section boundaries. The section and subsection
 * positions live both in fields and in the bundle `current`: onResume reads them from the bundle,
 * while onPause, onSaveInstanceState and finish write them back. Previous, Next, Up and Back all
 * go through markCompleted, which may ask to flag a changed subsection as completed before calling
 * navigate. Tapping an item opens ReportItemActivity for a result, and the extras it returns
 * replace `current`. The Help action's visibility follows the hints of the current subsection or
 * selected item.
 */
package com.dalvotro.inspector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.dalvotro.inspector_core.R;
import com.dalvotro.reporter.report.Report;
import com.dalvotro.reporter.report.ReportServiceHandler;

public class ReportItemsActivity extends SherlockFragmentActivity implements ReportItemsFragment.OnItemListener {

	/**
	 * Working copy of the screen's extras; the extras returned by the item screen replace it
	 * wholesale, so its positions decide which subsection onResume loads.
	 */
	Bundle current;
	
	ReportItemsFragment frag;
	
	int currentSubSectionPos = 0;
	int sectionPos = 0;
	MenuItem helpMenu;
	/**
	 * Hint identifiers passed to HelpfulHintActivity; the Help action is shown only when this is
	 * non-null and non-empty.
	 */
	Object[] hints;
	ActionMode mMode;
	
	boolean dirty = false;
	
	Report.Section section = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setSupportProgressBarIndeterminateVisibility(false);
	    
	    setContentView(R.layout.activity_items);
	    Intent intent = getIntent();
	    intent.getAction();
	    
	    current = new Bundle();
		// Saved state takes precedence over the launching intent, so a recreated activity keeps
		// the subsection the user had moved to.
		if (savedInstanceState != null) {
			current.putAll(savedInstanceState);
		} else
			current.putAll(intent.getExtras());
	    
	    sectionPos = current.getInt("SECTION_POSITION");
		currentSubSectionPos = current.getInt("SUBSECTION_POSITION", 0);
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		current.putInt("SECTION_POSITION", sectionPos);
		current.putInt("SUBSECTION_POSITION", currentSubSectionPos);
		outState.putAll(current);
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		setSupportProgressBarIndeterminateVisibility(false);
		
		// Android calls onActivityResult before onResume, so positions changed by the item screen
		// are picked up here.
		sectionPos = current.getInt("SECTION_POSITION");
		currentSubSectionPos = current.getInt("SUBSECTION_POSITION");
		
		try {
			// If the lookup throws, section keeps its earlier value (null on first start), and
			// then the fragment is not pointed at any subsection.
			section = ReportServiceHandler.getInstance().getReport().getSection(sectionPos);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (section != null) {
			PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			
			frag = (ReportItemsFragment) getSupportFragmentManager().findFragmentById(R.id.items_frag);
			// An item position of -1 means no item is selected.
			frag.setReportPath(sectionPos, currentSubSectionPos, -1);

			try {
				hints = frag.subsection.getHelpfulHints();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	
	    // Check which request we're responding to
	    switch (requestCode) {
	    case ReportItemsFragment.MY_CHILD_ACTIVITY:
	        // Make sure the request was successful
	        if (resultCode == RESULT_OK) {
	            // Only a successful return replaces the bundle; a cancelled item screen leaves the
	            // previous positions in place.
	            current = data.getExtras();
	        }
	        break;
	    }
	}
	
	@Override
	public void onBackPressed() {
		// Back is routed through the completion prompt; navigate's case 3 then calls the inherited
		// onBackPressed.
		markCompleted(3);
	}
	
	@Override
	public void finish() {
		// Prepare data intent 
		current.putInt("SECTION_POSITION", sectionPos);
		current.putInt("SUBSECTION_POSITION", currentSubSectionPos);
		Intent intent = new Intent();
		intent.putExtras(current);
		// Activity finished ok, return the data
		setResult(RESULT_OK, intent);
	    super.finish();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Kept for onResume, so a move with Previous or Next survives a pause without a state save.
		current.putInt("SECTION_POSITION", sectionPos);
		current.putInt("SUBSECTION_POSITION", currentSubSectionPos);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onClickedItem(ReportItemsFragment.SELECTION_TYPE selectionType, int sPos, int ssPos, int iPos) {
			// Only list selections open the item screen; the progress spinner turned on here is
			// turned off again in onResume.
			if (selectionType == ReportItemsFragment.SELECTION_TYPE.LIST_SELECTION) {
				setSupportProgressBarIndeterminateVisibility(true);
				Intent i = new Intent(android.content.Intent.ACTION_VIEW,null,this,ReportItemActivity.class);
				i.putExtra("SECTION_POSITION", sPos);
				i.putExtra("SUBSECTION_POSITION", ssPos);
				i.putExtra("ITEM_POSITION", iPos);
				
				startActivityForResult(i, ReportItemsFragment.MY_CHILD_ACTIVITY);
			}
	}

	ActionMode mActionMode = null;
	
	/**
	 * The action mode offers a single "Add to Summary" item, id 1, whose click only closes the
	 * mode; onPrepareActionMode returns false because the menu never changes.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		
    	@Override
    	public boolean onCreateActionMode(ActionMode am, Menu menu) {
    		
    		menu.add(Menu.NONE, 1, Menu.NONE, "Add to Summary").setIcon(R.drawable.ic_add_report_summary_action).setCheckable(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		return true;
    	}

    	@Override
    	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    		return false;
    	}

    	@Override
    	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    		boolean res = true;
    		switch (item.getItemId()) {
    		case 1:
    			mode.finish();
    			return res;
    		default:
    			return false;
    		}
    	}

    	@Override
    	public void onDestroyActionMode(ActionMode mode) {
    	}
    };
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		    
	    // Item ids 5, 1 and 2 here match the cases in onOptionsItemSelected.
	    helpMenu = menu.add(Menu.NONE, 5, Menu.NONE, "Help");
	    helpMenu.setIcon(R.drawable.ic_action_dark_helpfulhint);
	    helpMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    
	    // Hints may already be loaded by onResume; after that, navigate and onSelectedItem toggle
	    // visibility through helpMenu.
	    if (hints != null) {
	    	helpMenu.setVisible(hints.length > 0);
	    } else
	    	helpMenu.setVisible(false);
	    
		menu.add(Menu.NONE, 1, Menu.NONE, "Previous").setIcon(R.drawable.ic_navigation_previous_item).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItem mi = menu.add(Menu.NONE, 2, Menu.NONE, "Next");
		mi.setIcon(R.drawable.ic_navigation_next_item).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return true;
	}
	
	// Offers to mark a changed subsection as completed before navigating (0 up, 1 previous, 2 next, 3 back)
	void markCompleted(final int direction) {
		View focusedView = getCurrentFocus();
		if (focusedView != null) {
			focusedView.clearFocus();
		}
		
		try {
			// The prompt appears only when the subsection has unsaved changes and is not yet
			// COMPLETED; otherwise navigation happens at once.
			if (frag.subsection != null && frag.hasChanges() && frag.subsection.getFlag() != Report.SECTION_FLAG_TYPE.COMPLETED) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setTitle(InspectorUtils.buildSectionBreadcrumb(frag.subsection));
		    	builder.setMessage("Do you wish to mark the section as complete?");
		    	builder.setCancelable(true);
		    	// Cancelling and "No" both navigate without changing the flag.
		    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						navigate(direction);
					}
		    		
		    	});
		    	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    		
		    		public void onClick(DialogInterface dialog, int which) {
		    			// If setting the flag or saving throws, the exception is caught before
		    			// navigate runs, so the user stays on this subsection.
		    			try {
		    				frag.subsection.setFlag(Report.SECTION_FLAG_TYPE.COMPLETED);
			    			frag.subsection.save();
		    			
		    				navigate(direction);
		    				
		    			} catch (Exception e) {
		    				e.printStackTrace();
		    			}
		    		}
		    	});
		    	builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		    		
		    		public void onClick(DialogInterface dialog, int which) {
		    			navigate(direction);
		    		}
		    	});

		    	AlertDialog dialog = builder.create();
		    	dialog.setCanceledOnTouchOutside(true);
		    	
		    	dialog.show();
			} else {
				navigate(direction);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Moves to the previous or next non-empty subsection, or leaves the screen
	boolean navigate(int direction) {

		// Kept so the move can be undone when it lands on a section with no subsections.
		int holdsectionPos = sectionPos;
    	int holdcurrentSubSectionPos = currentSubSectionPos;
    	
    	switch (direction) {
    	case 1:
	    	try {
	    		if (currentSubSectionPos > 0) {
	    			currentSubSectionPos--;
	    		} else {
		    		// Walks back to the nearest section with subsections. Example: at section 2,
		    		// subsection 0, with section 1 empty and section 0 holding 3 subsections, the
		    		// loop sets (1, -1), continues, and stops at (0, 2).
		    		while (sectionPos > 0) {
			    		sectionPos--;
			    		currentSubSectionPos = ReportServiceHandler.getInstance().getReport().getSection(sectionPos).getSubSections().size() - 1;
			    		if (currentSubSectionPos != -1)
			    			break;
			    	}
		    		
		    		// The toast also fires when the move lands on section 0, subsection 0, not
		    		// only when no earlier subsection exists.
		    		if (sectionPos == 0 && (currentSubSectionPos == 0 || currentSubSectionPos == -1)) {
			    		Toast.makeText(this, "You are at the begining of the report sections", Toast.LENGTH_SHORT).show();
			    	}
	    		}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		return false;
	    	}
	    	break;
	    case 2:
	    	try {
	    		// Example: with 4 subsections the last index is 3, so from 3 the move goes to
	    		// subsection 0 of the next section that has subsections.
	    		if (currentSubSectionPos < ReportServiceHandler.getInstance().getReport().getSection(sectionPos).getSubSections().size() - 1) {
	    			currentSubSectionPos++;
	    		} else {
		    		while (sectionPos < ReportServiceHandler.getInstance().getReport().getSections().size() - 1) {
			    		sectionPos++;
			    		currentSubSectionPos = 0;
			    		if (ReportServiceHandler.getInstance().getReport().getSection(sectionPos).getSubSections().size() != 0)
			    			break;
			    	}
		    		int secSize = ReportServiceHandler.getInstance().getReport().getSections().size() - 1;
		    		int subSize = ReportServiceHandler.getInstance().getReport().getSection(sectionPos).getSubSections().size() - 1;
		    		// Warns when the move lands on the last subsection of the last section, or
		    		// when the last section is empty.
		    		if ( sectionPos >= secSize && (currentSubSectionPos == subSize || subSize == -1) )
			    		Toast.makeText(this, "You are at the end of the report sections", Toast.LENGTH_SHORT).show();
	    		}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		return false;
	    	}
	    	break;
	    case 0:
	    	try {
	    		NavUtils.navigateUpFromSameTask(this);
				return true;
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		return false;
	    	}
    	case 3:
	    	try {
	    		// Calls the inherited back handling directly, so the overridden onBackPressed, and
	    		// with it the prompt, is not entered again.
	    		super.onBackPressed();
	    		return true;
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		return false;
	    	}
    	default:
    		return false;
    	}
    	try {
    		// Landing on an empty section (possible when every earlier or later section is empty)
    		// restores the held positions, so the view stays put while true is still returned.
    		if (ReportServiceHandler.getInstance().getReport().getSection(sectionPos).getSubSections().size() == 0) {
	    		sectionPos = holdsectionPos;
	    		currentSubSectionPos = holdcurrentSubSectionPos;
	    		return true;
	    	} else {
	    		// The fragment's pause and resume hooks are called directly around the path
	    		// change, so whatever they do runs for both the old and the new subsection.
	    		frag.onPause();
	    		frag.setReportPath(sectionPos, currentSubSectionPos, -1);
	    		
	    		try {
		    		hints = frag.subsection.getHelpfulHints();
		    		helpMenu.setVisible(hints.length > 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    		
	    		frag.onResume();
	    		return true;
			}
	    } catch (Exception e) {
			e.printStackTrace();
		}
    	return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			// With no hints the case falls through to return false.
			case 5:
				if (hints != null) {
					Intent i = new Intent(android.content.Intent.ACTION_VIEW,null,this,HelpfulHintActivity.class);
					i.putExtra("HELP_UUIDS", hints);
					
					startActivity(i);
					return true;
				}
				break;
			// Previous, Next and Up map to navigate directions 1, 2 and 0.
			case 1:
					markCompleted(1);
				return true;
			case 2:
					markCompleted(2);
				return true;
				
			case android.R.id.home: {
				markCompleted(0);
				return true;
			}
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	public void onSelectedItem(ReportItemsFragment.SELECTION_TYPE selectionType, boolean isLong, int sectionPos, int subsectionPos, int itemPos) {
		try {
			// -1 means no item is selected; the subsection-level hints are shown again.
			if (itemPos != -1) {
				hints = frag.subsection.getItems().get(itemPos).getHelpfulHints();
				helpMenu.setVisible(hints.length > 0);
			} else {
				hints = frag.subsection.getHelpfulHints();
				helpMenu.setVisible(hints.length > 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
