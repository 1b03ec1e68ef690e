/*
 * Shows the items of one report subsection as a list, with a breadcrumb header and a checkbox that
 * marks the subsection completed. The hosting activity must implement OnItemListener. It is
 * registered in onAttach and receives every click, selection and long selection the fragment
 * fires, including those passed back from ReportItemsAdapter's own callbacks. Edits made in the
 * rows are held by the adapter as pending changes until saveItem writes them to the items.
 * Long-clicking an item opens a command menu for opening, moving, duplicating, editing, adding or
 * deleting it. Adding and editing go through an item dialog that, outside report mode, also edits
 * quick comments.
 */
package com.dalvotro.inspector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvotro.android.ListViewClearFocusScrollListener;
import com.dalvotro.android.ResourcesUtils;
import com.dalvotro.inspector.ReportItemsAdapter.ItemChanges;
import com.dalvotro.inspector_core.R;
import com.dalvotro.main.Exceptions;
import com.dalvotro.main.HtmlUtils;
import com.dalvotro.reporter.report.Report;
import com.dalvotro.reporter.report.Report.Item;
import com.dalvotro.reporter.report.Report.Items;
import com.dalvotro.reporter.report.Report.REPORT_TYPE;
import com.dalvotro.reporter.report.Report.SECTION_FLAG_TYPE;
import com.dalvotro.reporter.report.ReportServiceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A fragment listing the items of a report subsection.
 */
public class ReportItemsFragment extends ReportFragment implements OnItemClickListener, OnClickListener, OnItemLongClickListener, ReportItemsAdapter.OnItemListener { 

	/**
	 * Callbacks forwarded to every registered listener; sectionPos and subsectionPos locate the
	 * subsection and itemPos the row.
	 */
	public static interface OnItemListener {
		public void onClickedItem(SELECTION_TYPE type, int sectionPos, int subsectionPos, int itemPos);
		public void onSelectedItem(SELECTION_TYPE type, boolean longSelection, int sectionPos, int subsectionPos, int itemPos);
	}

	/**
	 * The subsection this fragment is presenting.
	 */
	Report.Section subsection;

	ArrayList<RadioButton> radioButtons;

	/**
	 * The fragment's listeners.
	 */
	ArrayList<OnItemListener> listeners = new ArrayList<OnItemListener>();

	/**
	 * Duplicates are not checked, so a listener added twice is called twice per event.
	 */
	public void addOnSelectedItemListener(OnItemListener listener) {
		listeners.add(listener);
	}

	/**
	 * ArrayList.remove drops only the first matching entry.
	 */
	public void removeOnSelectedItemListener(OnItemListener listener) {
		listeners.remove(listener);
	}

	void fireOnSelectedItemListener(SELECTION_TYPE type, boolean longSelection, int sectionPos, int subsectionPos, int itemPos) {
		// Iterates over a copy, so a listener may add or remove listeners while being called
		// without disturbing the loop.
		OnItemListener[] list = listeners.toArray(new OnItemListener[0]);

		for(OnItemListener l : list)
			l.onSelectedItem(type, longSelection, sectionPos, subsectionPos, itemPos);
	}

	/**
	 * Same snapshot rule as fireOnSelectedItemListener.
	 */
	void fireOnClickedItemListener(SELECTION_TYPE type, int sectionPos, int subsectionPos, int itemPos) {
		OnItemListener[] list = listeners.toArray(new OnItemListener[0]);

		for(OnItemListener l : list)
			l.onClickedItem(type, sectionPos, subsectionPos, itemPos);
	}

	View view = null;
	ListView list = null;
	TextView tv;
	CheckBox cb;

	ReportItemsAdapter adapter = null;
	OnItemListener listener = null;

	/**
	 * True while the adapter holds unsaved row edits, or whenever the subsection has any comments
	 * at all.
	 */
	boolean hasChanges() {

		// check if we have changes
		if(adapter.hasChanges() || subsection.countComments() > 0)
			return true;

		return false;
	}


	// set the current report path and refresh the view
	@Override
	public void setReportPath(int sectionPos, int subsectionPos, int itemPos) {
		// The positions are stored before the lookup, so they change even when the lookup below
		// throws and subsection keeps its previous value.
		this.sectionPos = sectionPos;
		this.subsectionPos = subsectionPos;

		try {
			// Throws, and is only logged below, when either position is outside its list.
			subsection = ReportServiceHandler.getInstance().getReport().getSection(sectionPos).getSubSections().get(subsectionPos);

			// Before onCreateView the adapter is null; onCreateView then applies the stored
			// positions itself.
			if(adapter != null)
				adapter.setReportPath(sectionPos, subsectionPos);

			// we have a view, update it;
			if(view != null) {
				String path = InspectorUtils.buildSectionBreadcrumb(subsection);

				tv.setText(path);
				cb.setChecked(subsection.getFlag() == SECTION_FLAG_TYPE.COMPLETED);
			}
		} catch (Exception e) {
			Exceptions.printStackTrace(e);
		}
	}

	public ReportItemsAdapter getAdapter() {

		return adapter;
	}

	QuickCommentArrayAdapter qcAdapter;
	/**
	 * Request code used by onClickedItem when it starts ReportItemActivity.
	 */
	static final int MY_CHILD_ACTIVITY = 0xBEEF;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching; the framework adds the returned view to container.
		view = inflater.inflate(R.layout.fragment_report_items, container, false);

		if(view != null) {

			// set up the empty view
			View empty = view.findViewById(R.id.emptyView1);
			// The empty-state view gets its own long-press menu, since there is no row to
			// long-press.
			empty.setLongClickable(true);
			empty.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					// Keys are compared with string resource ids and values are the labels shown;
					// the tapped index is mapped back through keySet, which relies on keySet and
					// values listing the entries in the same order.
					final Map<Integer, CharSequence> commands = ResourcesUtils.getTextArrayMap(getResources(), R.array.items_commands_noselection);

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

					builder.setItems(commands.values().toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Integer id = (Integer) commands.keySet().toArray()[which];

							// Only the add command is handled from this menu.
							if(id == R.string.menu_item_add) {
								dialog.dismiss();
								addItem();
							}
						}
					});

					AlertDialog m = builder.create();
					m.show();
					return true;
				}
			});

			list = (ListView) view.findViewById(R.id.listView1);
			list.setLongClickable(true);		
			list.setOnItemLongClickListener(this);

			list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			list.setOnScrollListener(new ListViewClearFocusScrollListener(getActivity()));

			tv = (TextView) view.findViewById(R.id.textView1);
			cb =(CheckBox)view.findViewById(R.id.checkBox1);
			cb.setOnClickListener(this);

			// The adapter outlives the view: it is created the first time a view is built and
			// reused when the view is recreated, keeping its pending changes.
			if(adapter == null) {
				adapter = new ReportItemsAdapter(inflater.getContext(), list);

				// If setReportPath ran before the view existed, its stored positions are applied
				// now.
				if(subsection != null) {
					adapter.setReportPath(sectionPos, subsectionPos);
				}
				// Row callbacks from the adapter come back through onSelectedItem and
				// onClickedItem below.
				adapter.setOnItemSelectedListener(this);

			}

			list.setAdapter(adapter);
			// Set after the adapter, whose constructor installs its own click listener on the list.
			list.setOnItemClickListener(this);

			// Widens the current divider by 3 pixels each time the view is built.
			list.setDividerHeight(list.getDividerHeight() + 3);

			// Same header setup setReportPath does when a view exists; this covers a path set
			// before the view was built.
			if(subsection != null) {
				String path = InspectorUtils.buildSectionBreadcrumb(subsection);

				tv.setText(path);
				try {
					cb.setChecked(subsection.getFlag() == SECTION_FLAG_TYPE.COMPLETED);
				} catch (Exception e) {
					Exceptions.printStackTrace(e);
				}
			}
		}
		return view;
	}


	@Override
	public boolean saveItem() {

		// flush our changes
		boolean changed = false;

		Items items = adapter.getItems();

		if(items != null) {

			// Each change carries the row it applies to and flags saying which of summary, flag
			// and text were edited, so only edited fields are written.
			HashMap<Integer, ItemChanges> changes = adapter.getChanges();

			for(Integer key : changes.keySet().toArray(new Integer[0])) {
				// A failure on one row is logged and the loop continues with the next, so one bad
				// row does not stop the rest being saved.
				try {

					ItemChanges change = changes.get(key);

					// get the item to edit
					Item item = items.get(change.getRow());

					if(change.isSummarySet())
						item.setSummarize(change.isSummary());

					if(change.isFlagSet())
						item.setFlag(change.getFlag());

					if(change.isTextSet()) {
						// The text is passed through HtmlUtils.androidClean before it is stored,
						// and the comment is saved separately from its item.
						item.getComment().setComment(HtmlUtils.androidClean(change.getText()));
						item.getComment().save();
					}

					item.save();

				} catch (Exception e) {

					Exceptions.printStackTrace(e);
				}
			}

			// Reported as changed whenever the items exist, even with no pending changes; false
			// only when the adapter has no items.
			changed = true;

		}

		return changed;
	}


	@Override
	public void loadItem() {

		// Reloads the adapter from the stored positions; does nothing before the view has been
		// created.
		if(adapter != null) {
			adapter.setReportPath(sectionPos, subsectionPos);
		}		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

		// pos is passed on as the ListView reports it.
		fireOnSelectedItemListener(SELECTION_TYPE.LIST_SELECTION, false, sectionPos, subsectionPos, pos);
	}

	@Override
	public void onSelectedItem(View thisControl, int sectionPos, int subsectionPos, int itemPos) {
		fireOnSelectedItemListener(SELECTION_TYPE.LIST_SELECTION, false, sectionPos, subsectionPos, itemPos);

	}

	@Override
	public void onAttach(Activity activity) {
		// The host must implement OnItemListener; it is then registered like any other listener,
		// so it receives every event the fragment fires.
		if(activity instanceof OnItemListener)
			listener = (OnItemListener) activity;
		else
			throw new ClassCastException(activity.toString() + " must implemenet ReportSectionFragment.OnSectionNavSelectedSectionListener");

		addOnSelectedItemListener(listener);

		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		// Unregisters the host so no further events reach the detached activity.
		removeOnSelectedItemListener(listener);

		listener = null;
		super.onDetach();
	}

	@Override
	public void onClickedItem(View thisControl, int sectionPos, int subsectionPos, int pos) {

		fireOnClickedItemListener(SELECTION_TYPE.LIST_SELECTION, sectionPos, subsectionPos, pos);
	}

	@Override
	public void onClick(View v) {
		CheckBox cb = this.cb;
		try {
			// Only the completed checkbox is handled: ticking sets COMPLETED, unticking sets
			// EMPTY, and the subsection is saved at once rather than in saveItem.
			if(v == cb) {
				subsection.setFlag(cb.isChecked() ? SECTION_FLAG_TYPE.COMPLETED : SECTION_FLAG_TYPE.EMPTY);
				subsection.save();

				// itemPos is not changed by this click and is passed as it stands.
				fireOnClickedItemListener(SELECTION_TYPE.COMPLETE_SELECTION, sectionPos, subsectionPos, itemPos);
			}
		} catch (Exception e) {
			Exceptions.printStackTrace(e);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
			long id) {
		// Stored in the field because the menu built by OnLongClick, and the tasks it starts, read
		// itemPos rather than this argument.
		itemPos = pos;

		fireOnSelectedItemListener(SELECTION_TYPE.LIST_SELECTION, true, sectionPos, subsectionPos, itemPos);

		OnLongClick();

		// Returning true consumes the press, so the list does not also report a normal click.
		return true;
	}

	/**
	 * COMPLETE_SELECTION is fired by the checkbox; list clicks and presses fire LIST_SELECTION.
	 */
	public static enum SELECTION_TYPE { LIST_SELECTION, EDIT_SELECTION, DROPLIST_SELECTION, DETAILS_SELECTION, COMPLETE_SELECTION };

	// called to add an item to the adapter
	public void addItem() {
		try {
			// create a new item and put it in the edit dialog
			Item newItem = ReportServiceHandler.getInstance().getReport().new Item();
			editItem(newItem);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// called to edit an item
	public void editItem(final Item editItem) {

		// create our QC adapter used by the edit dialog
		qcAdapter = new QuickCommentArrayAdapter(getActivity());

		final LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// Falls back to REPORT, and so to the name-only layout, when the report's type cannot be
		// read.
		REPORT_TYPE type = REPORT_TYPE.REPORT;
		try {
			type = ReportServiceHandler.getInstance().getReport().getType();
		} catch (Exception e) {
			e.printStackTrace();
		}

		final REPORT_TYPE reportype = type;
		// Report mode uses a name-only layout; other types use the template layout with the
		// quick-comment list and its add button.
		final View view = vi.inflate(type == REPORT_TYPE.REPORT ? R.layout.dialog_new_item_reportmode : R.layout.dialog_edit_item_templatemode, null);

		EditText et = (EditText) view.findViewById(R.id.editText1);

		// set the properties
		try {
			et.setText(editItem.getName());
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		// Quick-comment adds and deletes change the item's list immediately; the item dialog's OK
		// and Cancel do not affect them.
		if(reportype != REPORT_TYPE.REPORT) {
			// add the QCs
			ListView listView = (ListView) view.findViewById(R.id.listView1);
			try {
				for(Report.QuickComment qc : editItem.getQuickComments())
					qcAdapter.add(qc);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			listView.setLongClickable(true);
			listView.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {

					final Map<Integer, CharSequence> commands = ResourcesUtils.getTextArrayMap(getResources(), R.array.qc_commands);

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

					builder.setItems(commands.values().toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Integer id = (Integer) commands.keySet().toArray()[which];


							if(id == R.string.menu_qc_delete) {
								dialog.dismiss();
								// position is the row that was long-pressed, captured when this
								// menu opened.
								Report.QuickComment qc = (Report.QuickComment) qcAdapter.remove(position);
								try {
									// Through the item's list, so the list the rows show drops it too.
									editItem.getQuickComments().delete(qc);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});

					AlertDialog m = builder.create();
					m.show();
					return true;
				}
			});
			listView.setAdapter(qcAdapter);

			Button addBtn = (Button) view.findViewById(R.id.button2);
			addBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						// A second dialog opened over the item dialog; its local view shadows the
						// item dialog's view.
						final View view = vi.inflate(R.layout.dialog_edit_quick_comment, null);

						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setView(view);
						builder.setTitle("Quick Comment");
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								EditText et = (EditText) view.findViewById(R.id.editText1);
								String s = et.getText().toString();

								// A label is required; with none, only the toast is shown and
								// nothing is created.
								if(s.length() == 0) {
									Toast.makeText(getActivity(), "Label is required", Toast.LENGTH_LONG).show();
								} else {
									dialog.dismiss();
									try {
										Report.QuickComment qc = ReportServiceHandler.getInstance().getReport().new QuickComment();
										qc.setName(s);

										et = (EditText) view.findViewById(R.id.editText2);
										s = et.getText().toString();
										// An empty comment falls back to the label, so a label
										// "Wet" with no text stores "Wet" as the comment as well.
										if(s.length() == 0)
											s = qc.getName();

										qc.setComment(s);
										// Added to the item first and then to the adapter, so the
										// rows show it.
										editItem.getQuickComments().add(qc);

										qcAdapter.add(qc);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
						builder.setNegativeButton("Cancel", null);

						builder.create().show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setTitle("Item"); 

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();


				try {
					EditText et = (EditText) view.findViewById(R.id.editText1);

					String name = et.getText().toString();

					// we only take the name change:
					editItem.setName(name);
					// New items are appended to the subsection's items rather than saved here;
					// existing items are saved at once.
					if(editItem.isNew())
						subsection.getItems().add(editItem);					
					else
						editItem.save();

					// Refreshes the rows so a renamed or appended item shows.
					adapter.notifyDataSetChanged();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// A new item is deleted on Cancel; an existing item is untouched, since its name
				// is only set on OK.
				if(editItem != null) {
					// if item is new, drop it
					if(editItem.isNew()) {
						try {
							editItem.delete();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		builder.create().show();
	}

	// called to open the item at the given position
	public void onClickedItem(int sectionPos, int subsectionPos, int _itemPos) {

		getActivity().setProgressBarIndeterminateVisibility(true);
		// The item is identified by its three positions, whereas the flagged list passes a UUID.
		Intent i = new Intent(Intent.ACTION_VIEW, null, getActivity(), ReportItemActivity.class);

		i.putExtra("SECTION_POSITION", sectionPos);
		i.putExtra("SUBSECTION_POSITION", subsectionPos);
		i.putExtra("ITEM_POSITION", _itemPos);
		// Started from the activity, so the result reaches the host's onActivityResult under this code.
		getActivity().startActivityForResult(i, MY_CHILD_ACTIVITY);
	}



	// long click on an item
	public void OnLongClick() {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Captured as a final local so the dialog and task callbacks below can use it.
			final ReportItemsAdapter adapter = getAdapter();
			// itemPos is the row stored by onItemLongClick; a null item ends the method without
			// showing a menu.
			final Item item = (Item) adapter.getItem(itemPos);

			if(item != null) {
				builder.setTitle(HtmlUtils.fromHtml(item.getName()));
				builder.setCancelable(true);
				final Map<Integer, CharSequence> commands = ResourcesUtils.getTextArrayMap(getResources(), R.array.items_commands);

				builder.setItems(commands.values().toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Same index-to-key mapping as the empty-view menu.
						Integer id = (Integer) commands.keySet().toArray()[which];

						if(id == R.string.menu_item_open) {
							dialog.dismiss();
							ReportItemsFragment.this.onClickedItem(sectionPos, subsectionPos, itemPos);

						} else if(id == R.string.menu_item_moveup) {
							dialog.dismiss();
							// moveUpItem returns false at the first row and moveDownItem at the
							// last, which is reported with a toast.
							if(!adapter.moveUpItem(itemPos))
								Toast.makeText(getActivity(), "You are at the begining of the items", Toast.LENGTH_SHORT).show();
						} else if(id == R.string.menu_item_movedown) {
							dialog.dismiss();
							if(!adapter.moveDownItem(itemPos)) 
								Toast.makeText(getActivity(), "You are at the end of the items", Toast.LENGTH_SHORT).show();
						} else {
							// After the duplicate branch the checks below still run; since the id
							// matches none of them, they only dismiss the menu again.
							if(id == R.string.menu_item_duplicate) {

								new AsyncTask<Void, Void, Void>() {

									private ProgressDialog progressDialog;
									private WakeLock mWakeLock;

									@Override
									protected void onPreExecute() {

										// The title defaults to the app name if the item's name
										// cannot be read.
										String title = (String) getText(R.string.app_name);
										try {
											title = item.getName();
										} catch (Exception e) {
											e.printStackTrace();
										}


										PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);

										// The partial wake lock keeps the CPU running until the
										// duplicate is made. It is released in onPostExecute.
										mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
										mWakeLock.acquire();


										progressDialog = ProgressDialog.show(getActivity(),
												HtmlUtils.fromHtml(title), getText(R.string.duplicating_item), true);

										// Change notifications stay off until the items are
										// edited. They are switched back on and sent once, from
										// the UI thread, in onPostExecute.
										adapter.setNoNotify(true);
									}

									@Override
									protected Void doInBackground(Void... arg0) {
										// Nothing runs off the UI thread; the task only orders the
										// steps around the progress dialog and wake lock.
										return null;
									}

									@Override
									protected void onPostExecute(Void result) {
										// The list's items change on the UI thread only, just
										// before the list is told; itemPos is read when the task
										// ends, not when it is created.
										adapter.duplicateItem(itemPos);
										mWakeLock.release();

										// Any failure to dismiss is swallowed so notifications are
										// still switched back on and the list refreshed.
										try {
											progressDialog.dismiss();
										} catch (Exception e) {
											// ignore
										}

										// Notifications are re-enabled before the single
										// notifyDataSetChanged so that call reaches the list.
										adapter.setNoNotify(false);
										adapter.notifyDataSetChanged();

									}

								}.execute((Void[]) null);

								dialog.dismiss();

							}

							// Edit reuses the item dialog on the existing item, so its OK saves
							// the item instead of appending it.
							if(id == R.string.menu_item_edit) {
								dialog.dismiss();
								editItem(item);
							} else {

								if(id == R.string.menu_item_add) {
									dialog.dismiss();
									addItem();
								}
								// Delete asks for confirmation first; the delete itself runs in
								// the task started by YES.
								if(id == R.string.menu_item_delete) {

									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

									builder.setTitle("Confirm");
									try {
										builder.setMessage("Are you sure you want to delete " + item.getName() + " ?");
									} catch (Exception e) {
										e.printStackTrace();
									}

									builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {


										@Override
										public void onClick(DialogInterface dialog, int which) {

											new AsyncTask<Void, Void, Void>() {

												private ProgressDialog progressDialog;
												private WakeLock mWakeLock;

												@Override
												protected void onPreExecute() {

													// Same title fallback as in the duplicate task.
													String title = (String) getText(R.string.app_name);
													try {
														title = item.getName();
													} catch (Exception e) {
														e.printStackTrace();
													}


													PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);

													// The wake lock is held from here until
													// onPostExecute, covering the delete.
													mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
													mWakeLock.acquire();


													progressDialog = ProgressDialog.show(getActivity(),
															HtmlUtils.fromHtml(title), getText(R.string.deleting_item), true);

													adapter.setNoNotify(true);
												}

												@Override
												protected Void doInBackground(Void... arg0) {
													return null;
												}

												@Override
												protected void onPostExecute(Void result) {
													// The delete also runs on the UI thread and reads
													// itemPos as it is when the task ends.
													adapter.deleteItem(itemPos);
													mWakeLock.release();

													try {
														progressDialog.dismiss();
													} catch (Exception e) {
														// ignore
													}

													// Same order as the duplicate task: re-enable
													// notifications, then refresh once.
													adapter.setNoNotify(false);
													adapter.notifyDataSetChanged();

												}

											}.execute((Void[]) null);
											dialog.dismiss();
										}
									});
									builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									AlertDialog aDialog = builder.create();
									// Touching outside cancels the confirmation, the same as NO.
									aDialog.setCanceledOnTouchOutside(true);
									aDialog.show();

								}
								// Closes the command menu; the confirmation dialog, when shown, is
								// separate and stays open.
								dialog.dismiss();
							}
						}
					}

				});

				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();

			}
		} catch (Exception e) {
			// Any failure while building the menu, such as reading the item, is logged and no menu
			// appears.
			e.printStackTrace();
		}		
	}
}
