/*
 * An Android activity that shows one report item in two tabs, details and photos, and steps
 * Previous/Next through items across subsections and sections. Position state (section, subsection
 * and item indices, an optional item UUID, the current tab tag) lives in the `current` Bundle.
 * That Bundle is seeded from saved state or intent extras, read back in onResume, rewritten in
 * onPause and finish, and returned as the result. onResume resolves the item by UUID or by indices
 * and gives it to both tab fragments. The step buttons go through markCompleted, which may ask to
 * complete the subsection before navigate moves and refreshes the fragments.
 */
package com.dalvotro.inspector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.widget.TabHost;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalvotro.android.TabHostFragHelper;
import com.dalvotro.android.TabHostFragHelper.TabInfo;
import com.dalvotro.inspector_core.R;
import com.dalvotro.reporter.report.Report;
import com.dalvotro.reporter.report.Report.Item;
import com.dalvotro.reporter.report.Report.Items;
import com.dalvotro.reporter.report.Report.Section;
import com.dalvotro.reporter.report.ReportServiceHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.UUID;

public class ReportItemActivity extends SherlockFragmentActivity implements PropertyChangeListener {
	MenuItem helpMenu;
	TabHostFragHelper tabHelper;
	/**
	 * Indices into the report: sectionPos picks a section, subsectionPos one of its subsections,
	 * currentItemPos an item of that subsection.
	 */
	int currentItemPos = 0;
	int sectionPos = 0;
	int subsectionPos = 0;
	/**
	 * Hints of the shown item; they decide whether Help is visible and are sent as the HELP_UUIDS
	 * extra.
	 */
	Object[] hints;
	/**
	 * Non-null means the item was opened by UUID; no indices apply then, so Previous/Next are not
	 * added to the menu.
	 */
	UUID itemUUID = null;
	/**
	 * The items and subsection at the current indices, cached for navigate and markCompleted; they
	 * are set only in index mode or when navigation changes subsection.
	 */
	Items items;
	Section subsection;
	/**
	 * Keys used here are SECTION_POSITION, SUBSECTION_POSITION, ITEM_POSITION, CURRENT_TAB and
	 * UUID.
	 */
	Bundle current = null;
	/**
	 * Set by a DIRTY event from either fragment and cleared on entering another subsection; it
	 * gates the completion prompt.
	 */
	boolean dirty = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_tabnav);
		PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// Recreation copies the saved state and a fresh start copies the intent extras, so later
		// reads use one source.
		current = new Bundle();
		if (savedInstanceState != null) {
			current.putAll(savedInstanceState);
		} else {
			Intent intent = getIntent();
			current.putAll(intent.getExtras());
		}

		try {
			TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
			tabHost.setup();
			tabHelper = new TabHostFragHelper(this, tabHost);
			// Adds the tab.
			TabInfo tbInfo = tabHelper.new TabInfo("item", "Item", ReportItemDetailsFragment.class, savedInstanceState);
			tabHelper.addTab(tbInfo);
			ReportItemDetailsFragment frag = (ReportItemDetailsFragment) tbInfo.getFragment();
			frag.addPropertyChangeListener(this);
			tbInfo = tabHelper.new TabInfo("photos", "Photos", ReportItemPhotoFragment.class, savedInstanceState);
			tabHelper.addTab(tbInfo);
			ReportItemPhotoFragment frag2 = (ReportItemPhotoFragment) tbInfo.getFragment();
			frag2.addPropertyChangeListener(this);
			tabHelper.onTabChanged("item");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Positions are reloaded and the position extras merged into the result before the
		// superclass passes it on.
		sectionPos = current.getInt("SECTION_POSITION");
		subsectionPos = current.getInt("SUBSECTION_POSITION");
		currentItemPos = current.getInt("ITEM_POSITION", 0);
		if (data == null)
			data = new Intent().putExtras(current);
		else
			data.putExtras(current);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Missing keys give index 0, and a missing tab tag gives "item".
		sectionPos = current.getInt("SECTION_POSITION");
		subsectionPos = current.getInt("SUBSECTION_POSITION");
		currentItemPos = current.getInt("ITEM_POSITION", 0);
		String tag = current.getString("CURRENT_TAB");
		if (tag == null)
			tag = "item";

		ParcelUuid puuid = current.getParcelable("UUID");

		// itemUUID is only assigned, never cleared here, so an earlier UUID stays in effect if the
		// key is absent.
		if (puuid != null)
			itemUUID = puuid.getUuid();

		try {
			Item item = null;
			// Index mode walks section, then subsection, then item, and caches subsection and
			// items; UUID mode uses findItem and leaves those caches unset.
			if (itemUUID == null) {
				item = ReportServiceHandler.getInstance().getReport().getSection(sectionPos).getSubSections()
						.get(subsectionPos).getItems().get(currentItemPos);
				subsection = ReportServiceHandler.getInstance().getReport().getSection(sectionPos).getSubSections()
						.get(subsectionPos);
				items = subsection.getItems();
				item = items.get(currentItemPos);
			} else
				item = ReportServiceHandler.getInstance().getReport().findItem(itemUUID);

			item.getComment();

			// Both fragments get the same item before the saved tab is reselected.
			ReportItemDetailsFragment frag = (ReportItemDetailsFragment) tabHelper.getTabInfo("item").getFragment();
			frag.setItem(item);
			ReportItemPhotoFragment frag2 = (ReportItemPhotoFragment) tabHelper.getTabInfo("photos").getFragment();
			frag2.setItem(item);
			tabHelper.onTabChanged(tag);
			hints = item.getHelpfulHints();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.helpMenu = menu.add(Menu.NONE, 5, Menu.NONE, "Help");
		helpMenu.setIcon(R.drawable.ic_action_dark_helpfulhint);
		helpMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Help (id 5) shows only when hints exist and are non-empty.
		if (hints != null)
			helpMenu.setVisible(hints.length > 0);
		else
			helpMenu.setVisible(false);

		if (itemUUID == null) {
			// Ids 1 and 2 are passed on unchanged as the direction to markCompleted and navigate.
			MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, "Previous");
			item.setIcon(R.drawable.ic_navigation_previous_item);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item = menu.add(Menu.NONE, 2, Menu.NONE, "Next");
			item.setIcon(R.drawable.ic_navigation_next_item);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	/**
	 * Direction 1 is previous and 2 is next. A prompt appears only at a subsection edge: with 4
	 * items, currentItemPos 3 going next or 0 going back. It also needs an unfinished subsection
	 * and edits. Both dialog buttons navigate later, so the return skips the direct call below.
	 */
	void markCompleted(final int direction) {
		try {
			if ((direction == 1 && currentItemPos == 0) || (direction == 2 && currentItemPos == items.size() - 1)) {
				if (subsection != null
						&& subsection.getFlag() != Report.SECTION_FLAG_TYPE.COMPLETED && dirty) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(InspectorUtils.buildSectionBreadcrumb(subsection));
					builder.setMessage("Do you wish to mark the section as complete?");
					builder.setCancelable(true);
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								subsection.setFlag(Report.SECTION_FLAG_TYPE.COMPLETED);
								subsection.save();
								navigate(direction);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							navigate(direction);
						}
					});
					builder.create().show();
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when no prompt is needed, or after an exception is printed.
		navigate(direction);
	}

	/**
	 * Returns true when the step is handled, and false for an unknown direction or an exception;
	 * the held indices allow a rollback.
	 */
	boolean navigate(int direction) {
		try {
			int holdsectionPos = sectionPos;
			int holdsubsectionPos = subsectionPos;
			int holdcurrentItemPos = currentItemPos;
			switch (direction) {
			case 1:
				if (currentItemPos > 0) {
					currentItemPos = currentItemPos - 1;
					break;
				} else if (subsectionPos > 0) {
					--subsectionPos;
					dirty = false;
					currentItemPos = ReportServiceHandler.getInstance().getReport().getSection(sectionPos)
							.getSubSections().get(subsectionPos).getItems().size() - 1;
				} else if (sectionPos > 0)
					do {
						--sectionPos;
						subsectionPos = ReportServiceHandler.getInstance().getReport().getSection(sectionPos)
								.getSubSections().size() - 1;
						if (subsectionPos != -1) {
							currentItemPos = ReportServiceHandler.getInstance().getReport().getSection(sectionPos)
									.getSubSections().get(subsectionPos).getItems().size() - 1;
							break;
						}
					} while (sectionPos > 0);
				// This depends only on section and subsection, so reaching any item of the first
				// subsection shows the message.
				if (sectionPos == 0 && subsectionPos == 0) {
					Toast toast = Toast.makeText(this, "You are at the begining of the report sections",
							Toast.LENGTH_SHORT);
					toast.show();
				}
				break;

			case 2:
				// Going forward moves to the next item, then the next subsection's first item,
				// then the first later section with subsections; the loop stops at the last
				// section even if it is empty.
				if (currentItemPos < items.size() - 1) {
					currentItemPos = currentItemPos + 1;
					break;
				} else if (subsectionPos < ReportServiceHandler.getInstance().getReport().getSection(sectionPos)
						.getSubSections().size() - 1) {
					++subsectionPos;
					dirty = false;
					currentItemPos = 0;
					break;
				} else if (sectionPos < ReportServiceHandler.getInstance().getReport().getSections().size() - 1) {
					do {
						++sectionPos;
						subsectionPos = 0;
						currentItemPos = 0;
						if (ReportServiceHandler.getInstance().getReport().getSection(sectionPos).getSubSections()
								.size() != 0)
							break;
					} while (sectionPos < ReportServiceHandler.getInstance().getReport().getSections().size() - 1);
				}
				int secSize = ReportServiceHandler.getInstance().getReport().getSections().size() - 1;
				int subSize = ReportServiceHandler.getInstance().getReport().getSection(sectionPos).getSubSections()
						.size() - 1;
				// subSize is -1 for a section without subsections, which also counts as the end.
				if (sectionPos >= secSize && (subsectionPos == subSize || subSize == -1)) {
					Toast toast = Toast.makeText(this, "You are at the end of the report sections", Toast.LENGTH_SHORT);
					toast.show();
				}
				break;

			default:
				return false;
			}
			// Landing in a section with no subsections restores all three indices and returns true
			// without touching the views.
			if (ReportServiceHandler.getInstance().getReport().getSection(sectionPos).getSubSections().size() == 0) {
				sectionPos = holdsectionPos;
				subsectionPos = holdsubsectionPos;
				currentItemPos = holdcurrentItemPos;
				return true;
			}

			// The cached subsection and items are replaced only when the section or subsection index
			// differs from its value before the step; the edit flag resets for the new subsection.
			if (holdsectionPos != sectionPos || holdsubsectionPos != subsectionPos) {
				this.subsection = ReportServiceHandler.getInstance().getReport().getSection(sectionPos)
						.getSubSections().get(subsectionPos);
				items = this.subsection.getItems();
				dirty = false;
			}
			Item item = items.get(currentItemPos);
			item.getComment();

			TabInfo tbInfo = tabHelper.getTabInfo("item");
			// Each fragment is paused, given the item and resumed, so it refreshes in place.
			ReportFragment frag = (ReportItemDetailsFragment) tbInfo.getFragment();
			frag.onPause();
			((ReportItemDetailsFragment) frag).setItem(item);
			frag.onResume();
			frag = (ReportItemPhotoFragment) tabHelper.getTabInfo("photos").getFragment();
			frag.onPause();
			((ReportItemPhotoFragment) frag).setItem(item);
			frag.onResume();

			// This local shadows the subsection field and is used only for the null check.
			Report.Section subsection = ReportServiceHandler.getInstance().getReport().getSection(sectionPos)
					.getSubSections().get(subsectionPos);
			if (subsection == null)
				return false;

			hints = item.getHelpfulHints();
			// helpMenu comes from onCreateOptionsMenu; the new item's hints update its visibility.
			helpMenu.setVisible(hints.length > 0);

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;

		case 1:
			markCompleted(1);
			break;

		case 2:
			markCompleted(2);
			break;

		case 5:
			// Without hints, case 5 falls through to default and returns false.
			if (hints != null) {
				Intent i = new Intent(Intent.ACTION_VIEW, null, this, HelpfulHintActivity.class);
				i.putExtra("HELP_UUIDS", hints);
				startActivity(i);
				break;
			}

		default:
			return false;
		}
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copying `current` into the saved state lets a recreated activity restore its indices and
		// tab.
		outState.putAll(current);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The restored state replaces `current` as a new copy.
		current = new Bundle(savedInstanceState);
	}

	@Override
	public void finish() {
		// The latest indices and tab go back as RESULT_OK so the caller can reopen the same item.
		current.putInt("SECTION_POSITION", sectionPos);
		current.putInt("SUBSECTION_POSITION", subsectionPos);
		current.putInt("ITEM_POSITION", currentItemPos);
		String tag = tabHelper.getTabHost().getCurrentTabTag();
		current.putString("CURRENT_TAB", tag);
		Intent intent = new Intent();
		intent.putExtras(current);
		setResult(RESULT_OK, intent);
		super.finish();
	}

	@Override
	protected void onPause() {
		// The same values as in finish are recorded, so onResume and onSaveInstanceState see the
		// current position.
		current.putInt("SECTION_POSITION", sectionPos);
		current.putInt("SUBSECTION_POSITION", subsectionPos);
		current.putInt("ITEM_POSITION", currentItemPos);
		String tag = tabHelper.getTabHost().getCurrentTabTag();
		current.putString("CURRENT_TAB", tag);

		super.onPause();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only a DIRTY event counts; nothing here clears the flag.
		if (evt.getPropertyName().equals("DIRTY"))
			dirty = true;
	}
}
